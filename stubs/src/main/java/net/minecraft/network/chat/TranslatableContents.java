// Stand-in for Minecraft's TranslatableContents: a language key with its arguments, resolved
// through Language, so "%s" and "%1$s" take the arguments and "%%" gives a percent sign.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int dollar = format.indexOf("$s", i);
                String digits = dollar < 0 ? "" : format.substring(i + 1, dollar);
                if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                    out.append(arg(Integer.parseInt(digits) - 1));
                    i = dollar + 1;
                } else {
                    // Other '%' uses stay as text; Minecraft shows the whole format unformatted
                    // instead.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) {
            // An index outside the args gives an empty string here; in Minecraft it makes the
            // whole text fall back to the unformatted translation.
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
