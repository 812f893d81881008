# Sample script with an unbalanced brace: the proc body is never closed.
proc broken {x} {
  if {$x > 0} {
    puts "positive"
  }
puts "done"
