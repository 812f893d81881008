# Sample script: a queue kept in a list, with a helper namespace.
set queue {}
set limit 3

proc push {item} {
  global queue limit
  if {[llength $queue] >= $limit} {
      set queue [lrange $queue 1 end]
  }
  lappend queue $item
}

proc pop {} {
global queue
    set first [lindex $queue 0]
    set queue [lrange $queue 1 end]
    return $first
}

namespace eval report {
    proc show {label} {
        global queue
        foreach item $queue {
            puts "$label: [string toupper [string trim $item]]"
        }
    }
}

foreach word {alpha beta gamma delta} {
    push $word
}
report::show queue
puts "popped [pop], left [llength $queue]"
