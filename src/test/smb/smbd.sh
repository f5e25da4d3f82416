#!/bin/bash
# Starts (start DIR) or stops (stop DIR) the Samba server the SMB test talks to: loopback only,
# state and log under DIR, share "music" at DIR/share, readable by user "jukebox" (password
# "secret") and by guests.
set -e
dir=$2
if [ "$1" = stop ]; then
  kill "$(cat "$dir/pid/smbd.pid")"
  exit 0
fi
mkdir -p "$dir"/{private,lock,state,cache,pid,ncalrpc,share}
chmod 755 "$dir" "$dir/share"
cat > "$dir/smb.conf" <<CONF
[global]
server role = standalone server
interfaces = 127.0.0.1
bind interfaces only = yes
smb ports = 445
server min protocol = NT1
passdb backend = tdbsam
map to guest = bad user
private dir = $dir/private
lock directory = $dir/lock
state directory = $dir/state
cache directory = $dir/cache
pid directory = $dir/pid
ncalrpc dir = $dir/ncalrpc
log file = $dir/log
[music]
path = $dir/share
read only = yes
guest ok = yes
CONF
id jukebox > /dev/null 2>&1 || useradd -M jukebox
printf 'secret\nsecret\n' | smbpasswd -c "$dir/smb.conf" -a -s jukebox > /dev/null
smbd -D -s "$dir/smb.conf"
for i in $(seq 50); do
  (exec 3<> /dev/tcp/127.0.0.1/445) 2> /dev/null && exit 0
  sleep 0.1
done
echo "smbd did not start" >&2
exit 1
