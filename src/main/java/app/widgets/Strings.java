package app.widgets;

/** The texts of the user interface, by id, in the current language. */
public class Strings {

    /** The current language: a row of table, 0 to 27. */
    public static int languageCode = 0;

    /** Each language's tag, sent to the server, and its name, shown in the settings. */
    public static final String[][] table = {
        { "en", "English" }, { "uk", "Українська" }, { "be", "Беларуская" }, { "kk", "Қазақ тілі" },
        { "cs", "Čeština" }, { "hr", "Hrvatski" }, { "da", "Dansk" }, { "et", "Eesti" },
        { "fi", "Suomi" }, { "fr", "Français" }, { "de", "Deutsch" }, { "el", "Ελληνικά" },
        { "hu", "Magyar" }, { "is", "Íslenska" }, { "it", "Italiano" }, { "lv", "Latviešu" },
        { "lt", "Lietuvių" }, { "nl", "Nederlands" }, { "pl", "Polski" }, { "pt", "Português" },
        { "sl", "Slovenščina" }, { "es", "Español" }, { "sv", "Svenska" }, { "th", "ไทย" },
        { "ru", "Русский" }, { "zh", "中文" }, { "ja", "日本語" }, { "ko", "한국어" },
    };

    /** Texts by language row, then by id 0 to 68; a language without its own texts shows English. */
    private static final String[][] texts = { {
        "", "", "", "", "Rules", "More", "Hand", "Trumps last", "By rank", "Sound",
        "Game", "Android", "Bluetooth", "Internet", "Wi-Fi", "Classic", "Transfer", "Each for himself", "Team 2x2", "Players",
        "Level", "Open", "Yes", "No", "Close", "Thank you, your message was sent", "Something went wrong", "No connection to the server", "Your name", "",
        "Durak: attack with cards, beat them with higher cards of the same suit or with trumps, or take them. Whoever is left holding cards is the fool.",
        "Tell us what you think:", "Send", "", "", "", "", "All", "The pictures could not be loaded", "A new version of the game is out. Please upgrade.",
        "Statistics", "games", "wins", "%", "Best results", "The connection was lost", "The game is over", "Leave the game?", "Teams", "Please enter your name",
        "Accept", "Join", "Play against the computer", "Play with a friend over Bluetooth", "Play with people on the Internet", "Play over Wi-Fi in your local network",
        "asks to join your table", "Decline", "Could not join the game", "Avatar",
        "The server is going down for maintenance", "", "Speed", "Normal", "Fast", "Epaulettes: a loser left with sixes gets them on the shoulders",
        "waiting for a player...", "Chat works only in network games", "Players:",
    } };

    /** The text with the given id in the current language, never null. */
    public static String get(int id) {
        String[] row = languageCode < texts.length ? texts[languageCode] : texts[0];
        return id >= 0 && id < row.length ? row[id] : "";
    }
}
