// Stand-in for Skript's parser: matches lines against the registered patterns, loads and runs triggers.
package ch.njol.skript.lang;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.util.Kleenean;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.Event;

public final class SkriptParser {
    private static final Pattern SLOT = Pattern.compile("%([^%]+)%");
    private static final Pattern MARK = Pattern.compile("(\\d+)\u00A6");
    /** A %type% in a form's text is this char plus the slot's index. */
    private static final char SLOT_CHAR = '\uE000';
    private static final List<Trigger> TRIGGERS = new CopyOnWriteArrayList<>();

    public static final class ParseResult {
        public int mark;
    }

    /** One plain form of a pattern: a choice of its optional parts and alternatives. */
    record Form(int pattern, int mark, String text, String[] slots) {
    }

    private record Trigger(SkriptEvent event, Class<?> on, List<Effect> effects) {
    }

    static void forms(int index, String pattern, List<Form> out) {
        List<String> slots = new ArrayList<>();
        Matcher m = SLOT.matcher(pattern);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(b, String.valueOf((char) (SLOT_CHAR + slots.size())));
            slots.add(m.group(1));
        }
        m.appendTail(b);
        for (Object[] f : sequence(b.toString(), new int[1])) {
            out.add(new Form(index, (int) f[1], ((String) f[0]).replaceAll(" +", " ").trim(), slots.toArray(new String[0])));
        }
    }

    /** The {text, mark} forms from pos[0] up to the ')', ']' or '|' that ends them. */
    private static List<Object[]> sequence(String p, int[] pos) {
        List<Object[]> out = new ArrayList<>();
        out.add(new Object[] {"", 0});
        while (pos[0] < p.length() && ")]|".indexOf(p.charAt(pos[0])) < 0) {
            char c = p.charAt(pos[0]++);
            List<Object[]> part = new ArrayList<>();
            if (c == '(' || c == '[') {
                if (c == '[') part.add(new Object[] {"", 0});
                do {
                    Matcher m = MARK.matcher(p).region(pos[0], p.length());
                    int mark = 0;
                    if (m.lookingAt()) {
                        mark = Integer.parseInt(m.group(1));
                        pos[0] = m.end();
                    }
                    for (Object[] f : sequence(p, pos)) part.add(new Object[] {f[0], (int) f[1] + mark});
                } while (p.charAt(pos[0]++) == '|');
            } else {
                int end = pos[0];
                while (end < p.length() && "([)]|".indexOf(p.charAt(end)) < 0) end++;
                part.add(new Object[] {p.substring(pos[0] - 1, end), 0});
                pos[0] = end;
            }
            List<Object[]> joined = new ArrayList<>();
            for (Object[] a : out) for (Object[] z : part) joined.add(new Object[] {(String) a[0] + z[0], (int) a[1] + (int) z[1]});
            out = joined;
        }
        return out;
    }

    /** The element for the text, or null when no pattern fits or init refuses it. */
    static Object parse(String text, SyntaxElementInfo info) {
        for (Form form : info.forms) {
            Arg[] args = new Arg[form.slots.length];
            if (!match(form, 0, text, 0, args)) continue;
            ParseResult result = new ParseResult();
            result.mark = form.mark;
            try {
                Object element = info.type.getDeclaredConstructor().newInstance();
                boolean ok = element instanceof SkriptEvent ? ((SkriptEvent) element).init(args, form.pattern, result)
                        : element instanceof Effect ? ((Effect) element).init(args, form.pattern, Kleenean.FALSE, result)
                        : ((Expression<?>) element).init(args, form.pattern, Kleenean.FALSE, result);
                return ok ? element : null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static boolean match(Form form, int at, String text, int from, Arg[] args) {
        String t = form.text;
        int run = at;
        while (run < t.length() && t.charAt(run) < SLOT_CHAR) run++;
        if (!text.regionMatches(true, from, t, at, run - at)) return false;
        from += run - at;
        if (run == t.length()) return from == text.length();
        int slot = t.charAt(run) - SLOT_CHAR;
        for (int end = from + 1; end <= text.length(); end++) {
            if (!match(form, run + 1, text, end, args)) continue;
            Arg arg = argument(text.substring(from, end).trim(), form.slots[slot]);
            if (arg != null) {
                args[slot] = arg;
                return true;
            }
        }
        return false;
    }

    /** One text, number or expression, or for a plural type a list of them. */
    private static Arg argument(String text, String slot) {
        // A slot whose type name contains "string" takes text and every other slot takes a number,
        // whereas Skript resolves each %type% through its registered types.
        Class<?> type = slot.contains("string") ? String.class : Number.class;
        Object one = single(text, type);
        if (one != null) return new Arg(type, false, text, one);
        List<String> items = split(text);
        if (!slot.endsWith("s") || items.size() < 2) return null;
        Object[] parts = new Object[items.size()];
        for (int i = 0; i < parts.length; i++) if ((parts[i] = single(items.get(i), type)) == null) return null;
        return new Arg(type, false, text, parts);
    }

    private static Object single(String text, Class<?> type) {
        if (type == String.class && text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            String inner = text.substring(1, text.length() - 1);
            // A quote inside the text makes the argument fail, while Skript reads a doubled quote
            // as an escaped one.
            if (inner.contains("\"")) return null;
            String[] bits = inner.split("%", -1);
            if (bits.length % 2 == 0) return null;
            Object[] parts = new Object[bits.length];
            for (int i = 0; i < bits.length; i++) {
                if ((parts[i] = i % 2 == 0 ? bits[i] : expression(bits[i], Object.class)) == null) return null;
            }
            return new Arg(String.class, true, text, parts);
        }
        // Every number literal becomes a Double, where Skript parses a whole number such as 5 as a
        // Long.
        if (type == Number.class && text.matches("-?\\d+(\\.\\d+)?")) return Double.valueOf(text);
        return expression(text, type);
    }

    /** A text slot takes any expression, a number slot only numbers. */
    private static Expression<?> expression(String text, Class<?> type) {
        for (SyntaxElementInfo info : Skript.expressions) {
            if (type == Number.class && !Number.class.isAssignableFrom(info.of)) continue;
            Object element = parse(text.trim(), info);
            if (element != null) return (Expression<?>) element;
        }
        return null;
    }

    /** Splits a list at ',' and ' and ' outside quotes. */
    private static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '"') quoted = !quoted;
            // Lists are split only at commas and " and ", while Skript also accepts lists joined
            // with " or ".
            int skip = quoted ? 0 : text.startsWith(",", i) ? 1 : text.startsWith(" and ", i) ? 5 : 0;
            if (skip > 0) {
                items.add(text.substring(start, i).trim());
                start = i + skip;
                i = start - 1;
            }
        }
        items.add(text.substring(start).trim());
        return items;
    }

    /** Loads a script: "on <event>:" lines, each with its indented effect lines. */
    public static void load(String file, List<String> lines) {
        Trigger trigger = null;
        for (int n = 0; n < lines.size(); n++) {
            // Everything after the first '#' is dropped, even inside quotes, while Skript reads
            // '##' as a literal '#'.
            String line = lines.get(n).replaceFirst("#.*", "");
            String text = line.trim();
            if (text.isEmpty()) continue;
            String where = " (" + file + ", line " + (n + 1) + ": " + text + ")";
            if (!Character.isWhitespace(line.charAt(0))) {
                Skript.takeError();
                // A top-level line is a trigger only in the form "on <event>:", and each indented
                // line is one effect, so Skript's commands, functions, conditions and sections are
                // reported here as events or effects it can't understand.
                trigger = text.matches("on .+:") ? trigger(text.substring(3, text.length() - 1).trim()) : null;
                if (trigger == null) report("Can't understand this event: " + text, where);
                else TRIGGERS.add(trigger);
                ParserInstance.get().setCurrentEvent(trigger == null ? null : trigger.on);
            } else if (trigger != null) {
                Effect effect = effect(text, where);
                if (effect != null) trigger.effects.add(effect);
            }
        }
        ParserInstance.get().setCurrentEvent(null);
    }

    private static Trigger trigger(String text) {
        for (SyntaxElementInfo info : Skript.events) {
            Object event = parse(text, info);
            if (event != null) return new Trigger((SkriptEvent) event, info.of, new ArrayList<>());
        }
        return null;
    }

    private static Effect effect(String text, String where) {
        Skript.takeError();
        for (SyntaxElementInfo info : Skript.effects) {
            Object effect = parse(text, info);
            if (effect != null) return (Effect) effect;
        }
        report("Can't understand this effect: " + text, where);
        return null;
    }

    private static void report(String fallback, String where) {
        String error = Skript.takeError();
        Logger.getLogger("Skript").warning((error != null ? error : fallback) + where);
    }

    /** Runs one effect typed on the console after '!', as Skript's effect commands do. */
    public static void run(String text) {
        ParserInstance.get().setCurrentEvent(null);
        Effect effect = effect(text.trim(), "");
        // The effect runs with a null event, where Skript's effect commands pass an
        // EffectCommandEvent that carries the sender.
        if (effect != null) effect.execute(null);
    }

    /** Runs the triggers of an event that was called. */
    public static void call(Event event) {
        for (Trigger trigger : TRIGGERS) {
            if (!trigger.on.isInstance(event) || !trigger.event.check(event)) continue;
            for (Effect effect : trigger.effects) effect.execute(event);
        }
    }

    /** Values as Skript writes a list: "a, b and c". */
    public static String join(Object[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : i == values.length - 1 ? " and " : ", ").append(text(values[i]));
        }
        return b.toString();
    }

    private static String text(Object value) {
        return value instanceof Double && (Double) value % 1 == 0 ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
    }

    /** A parsed slot: a text with %expression% parts, or values and expressions. */
    static final class Arg implements Literal<Object> {
        private final Class<?> type;
        private final boolean template;
        private final String source;
        private final Object[] parts;

        Arg(Class<?> type, boolean template, String source, Object... parts) {
            this.type = type;
            this.template = template;
            this.source = source;
            this.parts = parts;
        }

        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, ParseResult parseResult) {
            return true;
        }

        @Override
        public Object getSingle() {
            return getSingle(null);
        }

        @Override
        public Object getSingle(Event event) {
            Object[] all = getArray(event);
            return all.length > 0 ? all[0] : null;
        }

        @Override
        public Object[] getArray(Event event) {
            List<Object> values = new ArrayList<>();
            StringBuilder b = new StringBuilder();
            for (Object part : parts) {
                Object[] got = part instanceof Expression ? ((Expression<?>) part).getArray(event) : new Object[] {part};
                if (template) b.append(got.length == 0 ? "<none>" : join(got));
                else Collections.addAll(values, got);
            }
            if (template) values.add(b.toString());
            Object[] out = (Object[]) Array.newInstance(type, values.size());
            for (int i = 0; i < out.length; i++) out[i] = type == String.class ? text(values.get(i)) : values.get(i);
            return out;
        }

        @Override
        public String toString(Event event, boolean debug) {
            return source;
        }
    }
}
