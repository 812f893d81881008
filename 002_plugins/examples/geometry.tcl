# Sample script: a namespace with procs, variables and nested brackets and braces.
package provide geometry 1.0

namespace eval geometry {
variable pi 3.14159
variable count 0

proc area {radius} {
variable pi
variable count
incr count
return [expr {$pi * $radius * $radius}]
}

proc describe {name radius} {
set a [format %.2f [area $radius]]
if {$radius > 10} {
puts "$name is large: $a"
} else {
puts "$name is small: $a"
}
return $a
}
}

set shapes {small 2 big 12}
foreach {label r} $shapes {
puts [geometry::describe $label $r]
}
puts "areas computed: $geometry::count"
