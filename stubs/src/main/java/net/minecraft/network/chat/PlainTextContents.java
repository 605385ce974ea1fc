// Stand-in for Minecraft's PlainTextContents: a literal string.
package net.minecraft.network.chat;

public interface PlainTextContents extends ComponentContents {
    /**
     * Minecraft's EMPTY is no LiteralContents.
     */
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public String resolve() {
            return text;
        }
    }
}
