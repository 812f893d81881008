package com.briratec.sonar.plugins.tcl.parser;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TclRelationIndex {

  public record Location(String uri, int start, int end) {}

  public record Result(List<Location> definitions, List<Location> references, List<Location> implementations) {}

  private static final Result EMPTY = new Result(List.of(), List.of(), List.of());

  private static final Object LOCK = new Object();
  private static final Names NAMES = new Names();
  private static final Map<String, byte[]> DIGESTS = new HashMap<>();
  private static final Map<String, List<Span>> SPANS = new HashMap<>();
  private static final Map<String, Map<String, List<String>>> EXPORTS = new HashMap<>();
  private static final Map<String, Map<String, List<String>>> IMPORTS = new HashMap<>();
  private static boolean dirty = true;
  private static final Set<String> BUILTINS = new HashSet<>();

  static {
    for (String name : (
      "after append apply array auto_execok auto_import auto_load auto_mkindex auto_qualify " +
      "auto_reset bgerror binary break catch cd chan clock close concat continue coroutine " +
      "dict else elseif encoding eof error eval exec exit expr fblocked fconfigure fcopy " +
      "file fileevent flush for foreach format gets glob global history incr info interp " +
      "join lappend lassign lindex linsert list llength lmap load lrange lrepeat lreplace " +
      "lreverse lsearch lset lsort namespace open package parray pid proc puts pwd read " +
      "refchan regexp regsub rename return scan seek set socket source split string subst " +
      "switch tailcall tell time timerate trace try unknown unload unset update uplevel " +
      "upvar variable vwait while yield yieldto zlib"
    ).split(" ")) {
      BUILTINS.add(name);
    }
  }

  private static final class Names {

    private final WeakHashMap<String, WeakReference<String>> pool = new WeakHashMap<>();

    private String share(String value) {
      if (value == null || value.isEmpty()) {
        return value == null ? null : "";
      }
      synchronized (pool) {
        WeakReference<String> reference = pool.get(value);
        String shared = reference == null ? null : reference.get();
        if (shared != null) {
          return shared;
        }
        pool.put(value, new WeakReference<>(value));
        return value;
      }
    }
  }

  private static final class Span {

    final String uri;
    final String key;
    final int start;
    final int end;
    final boolean definition;
    final boolean unqualified;
    final boolean link;

    Span(String uri, String key, int start, int end, boolean definition) {
      this(uri, key, start, end, definition, false, false);
    }

    Span(String uri, String key, int start, int end, boolean definition, boolean unqualified) {
      this(uri, key, start, end, definition, unqualified, false);
    }

    Span(String uri, String key, int start, int end, boolean definition, boolean unqualified, boolean link) {
      this.uri = uri;
      this.key = NAMES.share(key);
      this.start = start;
      this.end = end;
      this.definition = definition;
      this.unqualified = unqualified;
      this.link = link;
    }
  }

  private TclRelationIndex() {}

  public static void update(String uri, String text, int[] offsets, int[] lengths, String[] texts) {
    if (uri == null || uri.isEmpty()) {
      return;
    }
    String source = text == null ? "" : text;
    synchronized (LOCK) {
      byte[] digest = digest(source);
      // Unchanged content needs no reparse.
      if (Arrays.equals(digest, DIGESTS.get(uri))) {
        return;
      }
      DIGESTS.put(uri, digest);
      SPANS.put(uri, parse(uri, source));
      dirty = true;
    }
  }

  static List<String> spanKeys(String uri) {
    synchronized (LOCK) {
      List<Span> candidates = SPANS.get(uri);
      if (candidates == null) {
        return List.of();
      }
      List<String> keys = new ArrayList<>();
      for (Span candidate : candidates) {
        keys.add(candidate.key);
      }
      return keys;
    }
  }

  public static void remove(String uri) {
    if (uri == null) {
      return;
    }
    synchronized (LOCK) {
      boolean removed = DIGESTS.remove(uri) != null;
      removed = SPANS.remove(uri) != null || removed;
      removed = EXPORTS.remove(uri) != null || removed;
      removed = IMPORTS.remove(uri) != null || removed;
      if (removed) {
        dirty = true;
      }
    }
  }

  public static boolean resolve() {
    synchronized (LOCK) {
      boolean resolved = dirty;
      dirty = false;
      return resolved;
    }
  }

  public static Result at(String uri, int offset) {
    synchronized (LOCK) {
      dirty = false;
      if (uri == null) {
        return EMPTY;
      }
      Map<String, String> aliases = commandAliases();
      Set<String> definedProcs = definedProcs();
      List<String> inside = new ArrayList<>();
      List<String> ending = new ArrayList<>();
      List<String> insideLinks = new ArrayList<>();
      List<String> endingLinks = new ArrayList<>();
      for (Span span : spans()) {
        if (!span.uri.equals(uri)) {
          continue;
        }
        String key = resolve(span, aliases, definedProcs);
        if (span.start <= offset && offset < span.end) {
          inside.add(key);
          if (span.link) {
            insideLinks.add(key);
          }
        } else if (offset == span.end) {
          ending.add(key);
          if (span.link) {
            endingLinks.add(key);
          }
        }
      }
      // Fall back to spans ending right at the caret.
      boolean endAnchored = inside.isEmpty();
      if (endAnchored) {
        inside.addAll(ending);
        insideLinks.addAll(endingLinks);
      }
      if (inside.isEmpty()) {
        return EMPTY;
      }
      if (insideLinks.isEmpty()) {
        Result result = locations(inside, aliases, definedProcs, uri, offset, endAnchored);
        List<Location> references = new ArrayList<>(result.references());
        for (String key : distinct(inside)) {
          for (String linked : localsLinkedTo(key, aliases, definedProcs)) {
            references.addAll(locations(List.of(linked), aliases, definedProcs, uri, offset, endAnchored).references());
          }
        }
        return new Result(result.definitions(), unique(references), List.of());
      }
      List<String> locals = new ArrayList<>();
      for (String key : distinct(inside)) {
        if (!insideLinks.contains(key)) {
          locals.add(key);
        }
      }
      Result linked = locations(insideLinks, aliases, definedProcs, uri, offset, endAnchored);
      Result local = locations(locals, aliases, definedProcs, uri, offset, endAnchored);
      List<Location> references = new ArrayList<>();
      for (Location reference : local.references()) {
        if (!covers(reference, uri, offset, endAnchored)) {
          references.add(reference);
        }
      }
      List<Location> definitions = linked.definitions().isEmpty() ? local.definitions() : linked.definitions();
      return new Result(definitions, List.copyOf(references), List.of());
    }
  }

  private static List<String> localsLinkedTo(String key, Map<String, String> aliases, Set<String> definedProcs) {
    List<String> result = new ArrayList<>();
    for (Span linkedSpan : spans()) {
      if (!linkedSpan.link || !resolve(linkedSpan, aliases, definedProcs).equals(key)) {
        continue;
      }
      for (Span localSpan : spans()) {
        if (localSpan == linkedSpan || localSpan.link || !localSpan.uri.equals(linkedSpan.uri)
            || localSpan.start != linkedSpan.start || localSpan.end != linkedSpan.end) {
          continue;
        }
        String local = resolve(localSpan, aliases, definedProcs);
        if (!result.contains(local)) {
          result.add(local);
        }
      }
    }
    return result;
  }

  private static List<Location> unique(List<Location> locations) {
    List<Location> result = new ArrayList<>();
    for (Location location : locations) {
      boolean seen = false;
      for (Location candidate : result) {
        if (candidate.uri().equals(location.uri()) && candidate.start() == location.start()
            && candidate.end() == location.end()) {
          seen = true;
          break;
        }
      }
      if (!seen) {
        result.add(location);
      }
    }
    return List.copyOf(result);
  }

  private static boolean covers(Location location, String uri, int offset, boolean endAnchored) {
    if (!location.uri().equals(uri)) {
      return false;
    }
    return endAnchored ? offset == location.end() : location.start() <= offset && offset < location.end();
  }

  private static Result locations(
    List<String> roles,
    Map<String, String> aliases,
    Set<String> definedProcs,
    String caretUri,
    int caretOffset,
    boolean endAnchored
  ) {
    List<Location> definitions = new ArrayList<>();
    List<Location> references = new ArrayList<>();
    for (String role : distinct(roles)) {
      if (builtinCall(role)) {
        continue;
      }
      for (Span span : spans()) {
        if (!resolve(span, aliases, definedProcs).equals(role)) {
          continue;
        }
        Location location = new Location(span.uri, span.start, span.end);
        references.add(location);
        if (span.definition && !atCaret(span, caretUri, caretOffset, endAnchored)) {
          definitions.add(location);
        }
      }
    }
    return new Result(List.copyOf(definitions), List.copyOf(references), List.of());
  }

  private static boolean atCaret(Span span, String caretUri, int caretOffset, boolean endAnchored) {
    if (!span.uri.equals(caretUri)) {
      return false;
    }
    return endAnchored ? caretOffset == span.end : span.start <= caretOffset && caretOffset < span.end;
  }

  private static List<Span> spans() {
    List<Span> result = new ArrayList<>();
    for (List<Span> fileSpans : SPANS.values()) {
      result.addAll(fileSpans);
    }
    return result;
  }

  private static boolean builtinCall(String role) {
    if (!role.startsWith("proc:") || !BUILTINS.contains(simple(role))) {
      return false;
    }
    // A user-defined proc shadowing a builtin is not treated as builtin.
    for (Span span : spans()) {
      if (span.key.equals(role) && span.definition) {
        return false;
      }
    }
    return true;
  }

  private static List<String> distinct(List<String> roles) {
    List<String> result = new ArrayList<>();
    for (String role : roles) {
      if (!result.contains(role)) {
        result.add(role);
      }
    }
    return result;
  }

  private static List<Span> parse(String uri, String text) {
    Parser parser = new Parser(uri, text);
    parser.script(0, text.length(), parser.root, false);
    EXPORTS.put(uri, parser.exports);
    IMPORTS.put(uri, parser.imports);
    return parser.spans;
  }

  private static final class Scope {

    final Scope parent;
    String namespace;
    final String procKey;
    final Map<String, String> aliases = new HashMap<>();
    final Set<String> locals = new HashSet<>();
    final Map<String, List<String>> reaching = new HashMap<>();
    final List<int[]> pending = new ArrayList<>();

    Scope(Scope parent, String namespace, String procKey) {
      this.parent = parent;
      this.namespace = namespace;
      this.procKey = procKey;
    }

    boolean inProc() {
      return procKey != null;
    }
  }

  private static final class Word {

    final int start;
    final int end;
    final int innerStart;
    final int innerEnd;
    final String text;
    final boolean braced;
    final boolean plain;

    Word(int start, int end, int innerStart, int innerEnd, String text, boolean braced, boolean plain) {
      this.start = start;
      this.end = end;
      this.innerStart = innerStart;
      this.innerEnd = innerEnd;
      this.text = text;
      this.braced = braced;
      this.plain = plain;
    }
  }

  private static final class Parser {

    final String uri;
    final String text;
    final int length;
    final Scope root = new Scope(null, "::", null);
    final List<Span> spans = new ArrayList<>();
    final Set<String> namespaceVars = new HashSet<>();
    final Map<String, List<String>> exports = new HashMap<>();
    final Map<String, List<String>> imports = new HashMap<>();

    Parser(String uri, String text) {
      this.uri = uri;
      this.text = text;
      this.length = text.length();
    }

    int script(int start, int end, Scope scope, boolean untilBracket) {
      int i = start;
      boolean atCommandStart = true;
      while (i < end) {
        i = skip(i, end, atCommandStart, untilBracket);
        if (i >= end || (untilBracket && text.charAt(i) == ']')) {
          break;
        }
        char c = text.charAt(i);
        if (c == ';' || c == '\n') {
          i++;
          atCommandStart = true;
          continue;
        }
        i = command(i, end, scope, untilBracket);
        atCommandStart = true;
      }
      return i;
    }

    int command(int start, int end, Scope scope, boolean untilBracket) {
      List<Word> words = new ArrayList<>();
      int i = start;
      while (i < end) {
        i = skipInline(i, end);
        if (i >= end) {
          break;
        }
        char c = text.charAt(i);
        if (c == '\n' || c == ';' || (untilBracket && c == ']')) {
          break;
        }
        Word word = word(i, end, scope, untilBracket);
        words.add(word);
        i = word.end;
      }
      apply(words, scope);
      if (i < end && (text.charAt(i) == ';' || text.charAt(i) == '\n')) {
        i++;
      }
      return i;
    }

    void apply(List<Word> words, Scope scope) {
      if (words.isEmpty()) {
        return;
      }
      Word first = words.get(0);
      if (!first.plain) {
        return;
      }
      String name = first.text;
      if ("proc".equals(name) && words.size() >= 4) {
        declareProc(words.get(1), words.get(2), words.get(3), scope);
        return;
      }
      if ("namespace".equals(name) && words.size() >= 2 && words.get(1).plain) {
        String sub = words.get(1).text;
        if ("eval".equals(sub) && words.size() >= 4) {
          String namespace = absolute(scope.namespace, words.get(2).plain ? words.get(2).text : "");
          if (namespace.isEmpty()) {
            return;
          }
          if (scope.inProc()) {
            String saved = scope.namespace;
            scope.namespace = namespace;
            script(words.get(3).innerStart, words.get(3).innerEnd, scope, false);
            scope.namespace = saved;
            return;
          }
          Scope evalScope = new Scope(scope, namespace, null);
          script(words.get(3).innerStart, words.get(3).innerEnd, evalScope, false);
          bindPending(evalScope);
          return;
        }
        if ("export".equals(sub)) {
          exportPatterns(words, scope);
          return;
        }
        if ("import".equals(sub)) {
          importPatterns(words, scope);
          return;
        }
        if ("forget".equals(sub)) {
          forgetPatterns(words, scope);
          return;
        }
      }
      if ("package".equals(name)) {
        applyPackage(words);
        return;
      }
      if ("global".equals(name) && scope.inProc()) {
        for (int i = 1; i < words.size(); i++) {
          bindGlobal(words.get(i), scope);
        }
        return;
      }
      if ("variable".equals(name)) {
        for (int i = 1; i < words.size(); i++) {
          Word entry = words.get(i);
          if (entry.plain || entry.braced) {
            declareVariable(entry, scope, true);
            if (i + 1 < words.size()) {
              i++;
            }
          }
        }
        return;
      }
      if ("upvar".equals(name)) {
        applyUpvar(words, scope);
        return;
      }
      if ("set".equals(name) && words.size() >= 2) {
        assign(words.get(1), scope, false);
        return;
      }
      if (("incr".equals(name) || "append".equals(name) || "lappend".equals(name))
          && words.size() >= 2) {
        assign(words.get(1), scope, true);
        return;
      }
      if ("foreach".equals(name) && words.size() >= 4) {
        Word body = words.get(words.size() - 1);
        Map<String, List<String>> before = copyReaching(scope);
        for (int i = 1; i + 1 < words.size() - 1; i += 2) {
          declareNames(words.get(i), scope);
        }
        if (body.braced) {
          script(body.innerStart, body.innerEnd, scope, false);
        }
        mergeReaching(scope, before);
        return;
      }
      if ("for".equals(name) && words.size() >= 5) {
        Map<String, List<String>> before = copyReaching(scope);
        parseMaybeScript(words.get(1), scope);
        scanExpression(words.get(2), scope);
        parseMaybeScript(words.get(3), scope);
        parseMaybeScript(words.get(4), scope);
        mergeReaching(scope, before);
        return;
      }
      if ("while".equals(name) && words.size() >= 3 && words.get(2).braced) {
        Map<String, List<String>> before = copyReaching(scope);
        scanExpression(words.get(1), scope);
        script(words.get(2).innerStart, words.get(2).innerEnd, scope, false);
        mergeReaching(scope, before);
        return;
      }
      if ("if".equals(name)) {
        applyIf(words, scope);
        return;
      }
      if ("catch".equals(name) && words.size() >= 2 && words.get(1).braced) {
        script(words.get(1).innerStart, words.get(1).innerEnd, scope, false);
        if (words.size() >= 3) {
          declareVariable(words.get(2), scope, false);
        }
        return;
      }
      noteProc(first, scope);
    }

    void declareProc(Word name, Word args, Word body, Scope scope) {
      if (!name.plain && !name.braced) {
        return;
      }
      String raw = name.braced ? name.text : name.text;
      int[] span = simpleSpan(name);
      String absolute = absolute(scope.namespace, raw);
      String procKey = "proc:" + absolute;
      spans.add(new Span(uri, procKey, span[0], span[1], true));
      Scope procScope = new Scope(scope, namespaceOf(absolute), procKey);
      scanArgs(args, procScope);
      if (body.braced) {
        script(body.innerStart, body.innerEnd, procScope, false);
      }
      bindPending(procScope);
    }

    void scanArgs(Word args, Scope scope) {
      if (!args.braced) {
        if (args.plain) {
          declareLocal(args.start, args.end, args.text, scope);
        }
        return;
      }
      int i = args.innerStart;
      int end = args.innerEnd;
      while (i < end) {
        while (i < end && Character.isWhitespace(text.charAt(i))) {
          i++;
        }
        if (i >= end) {
          break;
        }
        if (text.charAt(i) == '{') {
          // Argument with a default value: only the name is declared.
          int close = matchBrace(i, end);
          int j = i + 1;
          while (j < close && Character.isWhitespace(text.charAt(j))) {
            j++;
          }
          int k = j;
          while (k < close && isNameChar(text.charAt(k))) {
            k++;
          }
          if (k > j) {
            declareLocal(j, k, text.substring(j, k), scope);
          }
          i = close + 1;
          continue;
        }
        int j = i;
        while (j < end && isNameChar(text.charAt(j))) {
          j++;
        }
        if (j > i) {
          declareLocal(i, j, text.substring(i, j), scope);
        }
        i = Math.max(j, i + 1);
      }
    }

    void declareLocal(int start, int end, String name, Scope scope) {
      if (name.isEmpty()) {
        return;
      }
      if (scope.procKey == null) {
        markNamespaceVariable("var:" + absolute(scope.namespace, name), start, end);
        return;
      }
      scope.locals.add(name);
      String key = localKey(scope.procKey, name);
      spans.add(new Span(uri, key, start, end, true));
      reach(scope, name, key);
    }

    void scanExpression(Word word, Scope scope) {
      if (!word.braced) {
        return;
      }
      int i = word.innerStart;
      while (i < word.innerEnd) {
        if (text.charAt(i) == '$') {
          i = variable(i, word.innerEnd, scope);
        } else {
          i++;
        }
      }
    }

    void bindGlobal(Word name, Scope scope) {
      int[] span = simpleSpan(name);
      String raw = text.substring(span[0], span[1]);
      if (raw.isEmpty()) {
        return;
      }
      String key = "var:" + absolute("::", raw);
      scope.aliases.put(simple(raw), key);
      spans.add(new Span(uri, key, span[0], span[1], false));
    }

    void declareVariable(Word name, Scope scope, boolean force) {
      int[] span = simpleSpan(name);
      String raw = text.substring(span[0], span[1]);
      if (raw.isEmpty()) {
        return;
      }
      String common = simple(raw);
      if (force && scope.inProc() && !raw.contains("::")) {
        String namespaceKey = "var:" + absolute(scope.namespace, raw);
        if (!scope.aliases.containsKey(common)) {
          String local = localKey(scope.procKey, common);
          scope.locals.add(common);
          scope.aliases.put(common, local);
          spans.add(new Span(uri, local, span[0], span[1], true));
        } else {
          spans.add(new Span(uri, scope.aliases.get(common), span[0], span[1], false));
        }
        spans.add(new Span(uri, namespaceKey, span[0], span[1], false, false, true));
        return;
      }
      if (scope.inProc() && scope.aliases.containsKey(common) && !raw.contains("::")) {
        spans.add(new Span(uri, scope.aliases.get(common), span[0], span[1], false));
        return;
      }
      if (!force && scope.inProc()) {
        defineReaching(scope, common, span[0], span[1]);
      } else {
        markNamespaceVariable("var:" + absolute(scope.namespace, raw), span[0], span[1]);
      }
    }

    void assign(Word name, Scope scope, boolean read) {
      int[] span = simpleSpan(name);
      String raw = text.substring(span[0], span[1]);
      if (raw.isEmpty()) {
        return;
      }
      String common = simple(raw);
      if (scope.inProc() && scope.aliases.containsKey(common) && !raw.contains("::")) {
        spans.add(new Span(uri, scope.aliases.get(common), span[0], span[1], false));
        return;
      }
      if (!scope.inProc()) {
        markNamespaceVariable("var:" + absolute(scope.namespace, raw), span[0], span[1]);
        return;
      }
      if (read) {
        List<String> reads = scope.reaching.get(common);
        if (reads != null) {
          for (String reaching : reads) {
            spans.add(new Span(uri, reaching, span[0], span[1], false));
          }
        }
      }
      defineReaching(scope, common, span[0], span[1]);
    }

    void defineReaching(Scope scope, String common, int start, int end) {
      scope.locals.add(common);
      // Each assignment gets its own key so later reads link to the definitions reaching them.
      String key = localKey(scope.procKey, common) + "#" + spans.size();
      spans.add(new Span(uri, key, start, end, true));
      reach(scope, common, key);
    }

    void reach(Scope scope, String name, String key) {
      List<String> keys = new ArrayList<>();
      keys.add(key);
      scope.reaching.put(name, keys);
    }

    void markNamespaceVariable(String key, int start, int end) {
      // The first occurrence of a namespace variable counts as its definition.
      spans.add(new Span(uri, key, start, end, namespaceVars.add(key)));
    }

    void declareNames(Word names, Scope scope) {
      if (names.braced) {
        scanArgs(names, scope);
      } else {
        declareVariable(names, scope, false);
      }
    }

    void applyUpvar(List<Word> words, Scope scope) {
      if (!scope.inProc() || words.size() < 3) {
        return;
      }
      int index = 1;
      String level = words.get(1).text == null ? "" : words.get(1).text;
      boolean globalFrame = "#0".equals(level);
      boolean currentFrame = "0".equals(level);
      if (isUpvarLevel(level)) {
        index = 2;
      }
      while (index + 1 < words.size()) {
        linkUpvar(words.get(index), words.get(index + 1), scope, globalFrame, currentFrame);
        index += 2;
      }
    }

    void linkUpvar(Word source, Word local, Scope scope, boolean globalFrame, boolean currentFrame) {
      int[] sourceSpan = simpleSpan(source);
      int[] localSpan = simpleSpan(local);
      String sourceName = text.substring(sourceSpan[0], sourceSpan[1]);
      String localName = text.substring(localSpan[0], localSpan[1]);
      if (sourceName.isEmpty() || localName.isEmpty() || sourceName.contains("::")) {
        return;
      }
      if (globalFrame) {
        String key = "var:" + absolute("::", sourceName);
        scope.aliases.put(localName, key);
        scope.locals.add(localName);
        spans.add(new Span(uri, key, sourceSpan[0], sourceSpan[1], false));
        spans.add(new Span(uri, key, localSpan[0], localSpan[1], false));
        return;
      }
      if (currentFrame && scope.aliases.containsKey(sourceName)) {
        String key = scope.aliases.get(sourceName);
        scope.aliases.put(localName, key);
        scope.locals.add(localName);
        spans.add(new Span(uri, key, localSpan[0], localSpan[1], false));
        return;
      }
      if (currentFrame && scope.reaching.containsKey(sourceName)) {
        scope.reaching.put(localName, new ArrayList<>(scope.reaching.get(sourceName)));
        scope.locals.add(localName);
        for (String key : scope.reaching.get(localName)) {
          spans.add(new Span(uri, key, localSpan[0], localSpan[1], false));
        }
        return;
      }
      declareLocal(localSpan[0], localSpan[1], localName, scope);
    }

    boolean isUpvarLevel(String level) {
      if (level.isEmpty()) {
        return false;
      }
      int i = level.charAt(0) == '#' ? 1 : 0;
      if (i == level.length()) {
        return false;
      }
      for (; i < level.length(); i++) {
        if (!Character.isDigit(level.charAt(i))) {
          return false;
        }
      }
      return true;
    }

    void applyIf(List<Word> words, Scope scope) {
      Map<String, List<String>> before = copyReaching(scope);
      boolean sawElse = false;
      List<Map<String, List<String>>> branches = new ArrayList<>();
      boolean bodyNext = false;
      for (int i = 1; i < words.size(); i++) {
        Word word = words.get(i);
        if (word.plain && "elseif".equals(word.text)) {
          bodyNext = false;
          continue;
        }
        if (word.plain && "else".equals(word.text)) {
          sawElse = true;
          bodyNext = true;
          continue;
        }
        if (bodyNext && word.braced) {
          restoreReaching(scope, before);
          script(word.innerStart, word.innerEnd, scope, false);
          branches.add(copyReaching(scope));
          bodyNext = false;
          continue;
        }
        restoreReaching(scope, before);
        scanExpression(word, scope);
        bodyNext = true;
      }
      // Without an else, the state before the if may also flow through.
      if (!sawElse) {
        branches.add(before);
      }
      if (branches.isEmpty()) {
        restoreReaching(scope, before);
        return;
      }
      restoreReaching(scope, branches.get(0));
      for (int i = 1; i < branches.size(); i++) {
        mergeReaching(scope, branches.get(i));
      }
    }

    Map<String, List<String>> copyReaching(Scope scope) {
      Map<String, List<String>> result = new HashMap<>();
      for (Map.Entry<String, List<String>> entry : scope.reaching.entrySet()) {
        result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
      return result;
    }

    void restoreReaching(Scope scope, Map<String, List<String>> saved) {
      scope.reaching.clear();
      for (Map.Entry<String, List<String>> entry : saved.entrySet()) {
        scope.reaching.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
    }

    void mergeReaching(Scope scope, Map<String, List<String>> other) {
      Set<String> names = new HashSet<>();
      names.addAll(scope.reaching.keySet());
      names.addAll(other.keySet());
      Map<String, List<String>> merged = new HashMap<>();
      for (String name : names) {
        List<String> keys = new ArrayList<>();
        addReaching(keys, scope.reaching.get(name));
        addReaching(keys, other.get(name));
        merged.put(name, keys);
      }
      scope.reaching.clear();
      scope.reaching.putAll(merged);
    }

    void addReaching(List<String> target, List<String> keys) {
      if (keys == null) {
        return;
      }
      for (String key : keys) {
        if (!target.contains(key)) {
          target.add(key);
        }
      }
    }

    void parseMaybeScript(Word word, Scope scope) {
      if (word.braced) {
        script(word.innerStart, word.innerEnd, scope, false);
      }
    }

    void exportPatterns(List<Word> words, Scope scope) {
      List<String> patterns = exports.computeIfAbsent(scope.namespace, ignored -> new ArrayList<>());
      boolean clear = false;
      List<String> added = new ArrayList<>();
      for (int i = 2; i < words.size(); i++) {
        String pattern = patternText(words.get(i));
        if (pattern == null) {
          continue;
        }
        if ("-clear".equals(pattern)) {
          clear = true;
        } else {
          added.add(pattern);
        }
      }
      if (clear) {
        patterns.clear();
      }
      patterns.addAll(added);
    }

    void applyPackage(List<Word> words) {
      if (words.size() < 3 || !words.get(1).plain) {
        return;
      }
      String action = words.get(1).text;
      if ("provide".equals(action)) {
        markPackage(words.get(2), true);
        return;
      }
      if ("require".equals(action) || "present".equals(action)) {
        int index = 2;
        if (words.get(index).text != null && words.get(index).text.startsWith("-") && index + 1 < words.size()) {
          index++;
        }
        if (index < words.size()) {
          markPackage(words.get(index), false);
        }
        return;
      }
      if ("forget".equals(action)) {
        for (int i = 2; i < words.size(); i++) {
          markPackage(words.get(i), false);
        }
      }
    }

    void markPackage(Word name, boolean definition) {
      if (name.text == null || name.text.isEmpty() || name.text.startsWith("-")
          || name.text.indexOf('$') >= 0 || name.text.indexOf('[') >= 0
          || name.text.indexOf('\\') >= 0) {
        return;
      }
      if (name.innerStart >= name.innerEnd) {
        return;
      }
      spans.add(new Span(uri, "pkg:" + name.text, name.innerStart, name.innerEnd, definition));
    }

    void importPatterns(List<Word> words, Scope scope) {
      List<String> patterns = imports.computeIfAbsent(scope.namespace, ignored -> new ArrayList<>());
      for (int i = 2; i < words.size(); i++) {
        String pattern = patternText(words.get(i));
        if (pattern == null || "-force".equals(pattern)) {
          continue;
        }
        patterns.add(absolute(scope.namespace, pattern));
      }
    }

    void forgetPatterns(List<Word> words, Scope scope) {
      List<String> patterns = imports.get(scope.namespace);
      if (patterns == null) {
        return;
      }
      for (int i = 2; i < words.size(); i++) {
        String pattern = patternText(words.get(i));
        if (pattern != null) {
          patterns.remove(absolute(scope.namespace, pattern));
        }
      }
    }

    String patternText(Word word) {
      if (word.text == null || word.text.isEmpty()) {
        return null;
      }
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < word.text.length(); i++) {
        char current = word.text.charAt(i);
        if (current == '\\' && i + 1 < word.text.length() && word.text.charAt(i + 1) == '\n') {
          break;
        }
        if (current == '\n' || current == '\r') {
          break;
        }
        builder.append(current);
      }
      String pattern = builder.toString();
      if (pattern.isEmpty()) {
        return null;
      }
      if ("-clear".equals(pattern) || "-force".equals(pattern)) {
        return pattern;
      }
      for (int i = 0; i < pattern.length(); i++) {
        char c = pattern.charAt(i);
        if (c != '*' && c != '?' && c != ':' && !isNameChar(c)) {
          return null;
        }
      }
      return pattern;
    }

    void noteProc(Word name, Scope scope) {
      int[] span = simpleSpan(name);
      String raw = name.text == null ? "" : name.text;
      if (raw.isEmpty() || !isName(raw.replace("::", ""))) {
        return;
      }
      String absolute = absolute(scope.namespace, raw);
      String procKey = "proc:" + absolute;
      spans.add(new Span(uri, procKey, span[0], span[1], false, !raw.contains("::")));
    }

    void bindPending(Scope procScope) {
      for (int[] range : procScope.pending) {
        String raw = text.substring(range[0], range[1]);
        String common = simple(raw);
        String key;
        if (!raw.contains("::") && procScope.aliases.containsKey(common)) {
          key = procScope.aliases.get(common);
        } else if (!raw.contains("::") && procScope.reaching.containsKey(common)) {
          for (String reaching : procScope.reaching.get(common)) {
            spans.add(new Span(uri, reaching, range[0], range[1], false));
          }
          continue;
        } else if (!raw.contains("::") && procScope.locals.contains(common)) {
          key = localKey(procScope.procKey, common);
        } else {
          key = "var:" + absolute(procScope.namespace, raw);
        }
        spans.add(new Span(uri, key, range[0], range[1], false));
      }
      procScope.pending.clear();
    }

    void noteVar(int start, int end, Scope scope) {
      if (start >= end) {
        return;
      }
      if (scope.inProc()) {
        String raw = text.substring(start, end);
        String common = simple(raw);
        if (!raw.contains("::") && scope.aliases.containsKey(common)) {
          spans.add(new Span(uri, scope.aliases.get(common), start, end, false));
          return;
        }
        if (!raw.contains("::")) {
          List<String> keys = scope.reaching.get(common);
          if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
              spans.add(new Span(uri, key, start, end, false));
            }
            return;
          }
        }
        // Resolved once the whole proc body has been seen.
        scope.pending.add(new int[] {start, end});
        return;
      }
      String raw = text.substring(start, end);
      spans.add(new Span(uri, "var:" + absolute(scope.namespace, raw), start, end, false));
    }

    Word word(int start, int end, Scope scope, boolean untilBracket) {
      char c = text.charAt(start);
      if (c == '{') {
        int close = matchBrace(start, end);
        return new Word(start, close + 1, start + 1, close, inner(start + 1, close), true, true);
      }
      if (c == '"') {
        return quoted(start, end, scope, untilBracket);
      }
      if (c == '[') {
        int close = script(start + 1, end, scope, true);
        if (close < end && text.charAt(close) == ']') {
          close++;
        }
        return new Word(start, close, start, close, "", false, false);
      }
      return bare(start, end, scope, untilBracket);
    }

    Word quoted(int start, int end, Scope scope, boolean untilBracket) {
      int i = start + 1;
      while (i < end) {
        char c = text.charAt(i);
        if (c == '\\' && i + 1 < end) {
          i += 2;
          continue;
        }
        if (c == '$') {
          i = variable(i, end, scope);
          continue;
        }
        if (c == '[') {
          int close = script(i + 1, end, scope, true);
          i = close < end && text.charAt(close) == ']' ? close + 1 : close;
          continue;
        }
        if (c == '"') {
          return new Word(start, i + 1, start + 1, i, inner(start + 1, i), false, false);
        }
        i++;
      }
      return new Word(start, i, start + 1, i, inner(start + 1, i), false, false);
    }

    Word bare(int start, int end, Scope scope, boolean untilBracket) {
      int i = start;
      boolean plain = true;
      while (i < end) {
        char c = text.charAt(i);
        if (c == '\\' && i + 1 < end) {
          i += 2;
          plain = false;
          continue;
        }
        if (isWordSpace(c) || c == '\n' || c == ';' || (untilBracket && c == ']')) {
          break;
        }
        if (c == '$') {
          plain = false;
          i = variable(i, end, scope);
          continue;
        }
        if (c == '[') {
          plain = false;
          int close = script(i + 1, end, scope, true);
          i = close < end && text.charAt(close) == ']' ? close + 1 : close;
          continue;
        }
        i++;
      }
      String value = inner(start, i);
      return new Word(start, i, start, i, value, false, plain && isCommandName(value));
    }

    int variable(int start, int end, Scope scope) {
      int i = start + 1;
      if (i >= end) {
        return i;
      }
      if (text.charAt(i) == '{') {
        int close = i + 1;
        while (close < end && text.charAt(close) != '}') {
          close++;
        }
        noteVar(i + 1, close, scope);
        return close < end ? close + 1 : close;
      }
      int nameStart = i;
      i = readName(i, end);
      int nameEnd = i;
      // Array element index, which may itself contain variables.
      if (i < end && text.charAt(i) == '(') {
        i++;
        while (i < end && text.charAt(i) != ')') {
          if (text.charAt(i) == '$') {
            i = variable(i, end, scope);
          } else {
            i++;
          }
        }
        if (i < end) {
          i++;
        }
      }
      noteVar(nameStart, nameEnd, scope);
      return i;
    }

    int readName(int i, int end) {
      while (i < end && isNameChar(text.charAt(i))) {
        i++;
      }
      while (i + 1 < end && text.charAt(i) == ':' && text.charAt(i + 1) == ':') {
        i += 2;
        while (i < end && isNameChar(text.charAt(i))) {
          i++;
        }
      }
      return i;
    }

    int matchBrace(int start, int end) {
      int depth = 0;
      int i = start;
      while (i < end) {
        char c = text.charAt(i);
        if (c == '\\' && i + 1 < end) {
          i += 2;
          continue;
        }
        if (c == '{') {
          depth++;
        } else if (c == '}') {
          depth--;
          if (depth == 0) {
            return i;
          }
        }
        i++;
      }
      return Math.max(start, end - 1);
    }

    int skip(int i, int end, boolean atCommandStart, boolean untilBracket) {
      while (i < end) {
        char c = text.charAt(i);
        if (c == '\\' && i + 1 < end && text.charAt(i + 1) == '\n') {
          i += 2;
          continue;
        }
        if (isWordSpace(c)) {
          i++;
          continue;
        }
        if (c == '\n') {
          return i;
        }
        if (atCommandStart && c == '#') {
          while (i < end && text.charAt(i) != '\n') {
            i++;
          }
          continue;
        }
        if (untilBracket && c == ']') {
          return i;
        }
        return i;
      }
      return i;
    }

    int skipInline(int i, int end) {
      while (i < end) {
        char c = text.charAt(i);
        if (c == '\\' && i + 1 < end && text.charAt(i + 1) == '\n') {
          i += 2;
          continue;
        }
        if (isWordSpace(c)) {
          i++;
          continue;
        }
        return i;
      }
      return i;
    }

    private static boolean isWordSpace(char c) {
      return c == ' ' || c == '\t' || c == '\r' || c == '\f' || c == '\u000B';
    }

    int[] simpleSpan(Word word) {
      String value = word.text == null ? "" : word.text;
      int separator = value.lastIndexOf("::");
      int offset = separator < 0 ? 0 : separator + 2;
      int start = word.innerStart + offset;
      int end = word.innerStart + value.length();
      if (start > word.innerEnd) {
        start = word.innerStart;
      }
      if (end > word.innerEnd) {
        end = word.innerEnd;
      }
      return new int[] {start, end};
    }

    String inner(int start, int end) {
      if (start < 0) {
        start = 0;
      }
      if (end > length) {
        end = length;
      }
      if (start >= end) {
        return "";
      }
      return text.substring(start, end);
    }
  }

  private static String localKey(String procKey, String name) {
    return procKey + ":" + name;
  }

  private static Map<String, String> commandAliases() {
    Map<String, List<String>> exported = new HashMap<>();
    for (Map<String, List<String>> perFile : EXPORTS.values()) {
      for (Map.Entry<String, List<String>> entry : perFile.entrySet()) {
        exported.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(entry.getValue());
      }
    }
    Map<String, List<String>> importPatterns = new HashMap<>();
    for (Map<String, List<String>> perFile : IMPORTS.values()) {
      for (Map.Entry<String, List<String>> entry : perFile.entrySet()) {
        importPatterns.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(entry.getValue());
      }
    }
    Set<String> defined = definedProcs();
    Map<String, String> aliases = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : importPatterns.entrySet()) {
      for (String pattern : entry.getValue()) {
        String sourceNamespace = namespaceOf(pattern);
        List<String> sourceExports = exported.get(sourceNamespace);
        if (sourceExports == null) {
          continue;
        }
        String commandPattern = simple(pattern);
        for (String proc : defined) {
          if (!sourceNamespace.equals(namespaceOf(proc))) {
            continue;
          }
          String commandName = simple(proc);
          if (globMatches(commandPattern, commandName) && matchesExport(sourceExports, commandName)) {
            String localKey = joinNamespace(entry.getKey(), commandName);
            if (!defined.contains(localKey)) {
              aliases.putIfAbsent(localKey, proc);
            }
          }
        }
      }
    }
    return aliases;
  }

  private static Set<String> definedProcs() {
    Set<String> result = new HashSet<>();
    for (List<Span> fileSpans : SPANS.values()) {
      for (Span span : fileSpans) {
        if (span.definition && span.key.startsWith("proc:")) {
          result.add(span.key.substring("proc:".length()));
        }
      }
    }
    return result;
  }

  private static String resolve(Span span, Map<String, String> aliases, Set<String> definedProcs) {
    if (!span.key.startsWith("proc:")) {
      return span.key;
    }
    String proc = span.key.substring("proc:".length());
    String local = follow(proc, aliases);
    if (!local.equals(proc)) {
      return "proc:" + local;
    }
    // Unqualified calls fall back to the global namespace, as Tcl does.
    if (span.unqualified && !definedProcs.contains(proc)) {
      String global = "::" + simple(proc);
      if (!global.equals(proc) && definedProcs.contains(global)) {
        return "proc:" + follow(global, aliases);
      }
    }
    return span.key;
  }

  private static String follow(String proc, Map<String, String> aliases) {
    String current = proc;
    int hops = 0;
    while (hops < 8 && aliases.containsKey(current)) {
      String next = aliases.get(current);
      if (next.equals(current)) {
        break;
      }
      current = next;
      hops++;
    }
    return current;
  }

  private static boolean matchesExport(List<String> exports, String commandName) {
    for (String exportPattern : exports) {
      if (globMatches(exportPattern, commandName)) {
        return true;
      }
    }
    return false;
  }

  private static boolean globMatches(String pattern, String value) {
    return globMatches(pattern, 0, value, 0);
  }

  private static boolean globMatches(String pattern, int pIndex, String value, int vIndex) {
    while (pIndex < pattern.length()) {
      char c = pattern.charAt(pIndex);
      if (c == '*') {
        if (pIndex + 1 == pattern.length()) {
          return true;
        }
        for (int next = vIndex; next <= value.length(); next++) {
          if (globMatches(pattern, pIndex + 1, value, next)) {
            return true;
          }
        }
        return false;
      }
      if (vIndex >= value.length()) {
        return false;
      }
      if (c != '?' && c != value.charAt(vIndex)) {
        return false;
      }
      pIndex++;
      vIndex++;
    }
    return vIndex == value.length();
  }

  private static String namespaceOf(String qualified) {
    int separator = qualified.lastIndexOf("::");
    if (separator <= 0) {
      return "::";
    }
    return qualified.substring(0, separator);
  }

  private static String joinNamespace(String namespace, String simpleName) {
    if ("::".equals(namespace)) {
      return "::" + simpleName;
    }
    return namespace + "::" + simpleName;
  }

  private static String absolute(String namespace, String raw) {
    if (raw == null || raw.isEmpty()) {
      return namespace;
    }
    if (raw.startsWith("::")) {
      return raw;
    }
    if ("::".equals(namespace)) {
      return "::" + raw;
    }
    return namespace + "::" + raw;
  }

  private static String simple(String raw) {
    int separator = raw.lastIndexOf("::");
    return separator < 0 ? raw : raw.substring(separator + 2);
  }

  private static boolean isCommandName(String value) {
    if (value.isEmpty()) {
      return false;
    }
    String name = value.startsWith("::") ? value.substring(2) : value;
    for (String segment : name.split("::", -1)) {
      if (!isName(segment)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isName(String value) {
    if (value.isEmpty()) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      if (!isNameChar(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isNameChar(char c) {
    return c == '_' || Character.isLetterOrDigit(c);
  }

  // Hashes the UTF-16 code units big-endian, in blocks of 4096 chars.
  private static byte[] digest(String value) {
    MessageDigest digest = SHA256.get();
    digest.reset();
    if (value == null || value.isEmpty()) {
      return digest.digest();
    }
    byte[] block = new byte[8192];
    int chars = 4096;
    for (int first = 0; first < value.length(); first += chars) {
      int last = Math.min(first + chars, value.length());
      int bytes = 0;
      for (int index = first; index < last; index++) {
        char character = value.charAt(index);
        block[bytes++] = (byte) (character >>> 8);
        block[bytes++] = (byte) character;
      }
      digest.update(block, 0, bytes);
    }
    return digest.digest();
  }

  private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  });
}
