package unnamed;

/**
 * A plain stand-in for the cross-promotion module's own texts by language: MainGameScreen takes
 * the language-menu title from it (text 1) and selects its language 2 before "more games" shows.
 */
public final class Layouts {

    private static int language;

    public static int current() {
        return language;
    }

    public static void select(int language) {
        Layouts.language = language;
    }

    /** A placeholder naming the text id; args fill a text's fields, and the stand-in's have none. */
    public static Text getText(int language, int id, Object args) {
        return new Text("T" + id);
    }
}
