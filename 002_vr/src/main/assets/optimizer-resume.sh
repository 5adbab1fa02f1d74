# Run by BootStartupService after a headset restart, as the shell user: resumes the Game Optimizer,
# whose system properties the restart cleared. Its settings are the name=value lines of
# $dir/properties; a change of them holds $dir/lock. The last line is the outcome: off (no
# settings), busy (a change is under way), running (all are in force) or resumed (set again).
dir=/data/local/tmp/melredor-optimizer
[ -s "$dir/properties" ] || { echo off; exit 0; }
mkdir "$dir/lock" 2>/dev/null || { echo busy; exit 0; }
trap 'rmdir "$dir/lock"' EXIT
outcome=running
while IFS='=' read -r name value; do
  [ -n "$name" ] && [ "$(getprop "$name")" != "$value" ] || continue
  setprop "$name" "$value" || exit 1
  outcome=resumed
done < "$dir/properties"
echo "$outcome"
