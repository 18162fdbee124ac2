#!/bin/bash
# gen-public-xml.sh R.java out.xml
# Turns a decompiled R.java with fixed numeric ids (e.g. src/main/java/androidx/core/R.java)
# into an aapt1 res/values/public.xml that pins those resources to the same ids.
set -euo pipefail
awk '
  /static final class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    line = $0; sub(/.*public static final int /, "", line); split(line, kv, /[ =;]+/)
    name = kv[1]; if (type == "style") gsub(/_/, ".", name)  # style names use dots
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", type, name, kv[2]
  }' "$1" > "$2.body"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$2.body"; echo '</resources>'; } > "$2"
rm -f "$2.body"
