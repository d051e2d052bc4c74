// Stand-in for Skript's record of one registered effect, expression or event.
package ch.njol.skript.lang;

import java.util.ArrayList;
import java.util.List;

public final class SyntaxElementInfo {
    final Class<?> type;
    /** The Bukkit event of an event, the return type of an expression. */
    final Class<?> of;
    final List<SkriptParser.Form> forms = new ArrayList<>();

    public SyntaxElementInfo(Class<?> type, Class<?> of, String... patterns) {
        this.type = type;
        this.of = of;
        for (int i = 0; i < patterns.length; i++) SkriptParser.forms(i, patterns[i], forms);
    }

    public SyntaxElementInfo description(String... lines) {
        return this;
    }

    public SyntaxElementInfo examples(String... lines) {
        return this;
    }

    public SyntaxElementInfo since(String version) {
        return this;
    }
}
