package jdev;

/**
 * The state of one SMS purchase, read by MessageSender: where the message goes and what it says (from the
 * settings in /sms.txt), how it goes (mode 0 text, 1 binary) and how far it got (status).
 */
final class Controller {

    /** 0 idle, 1 started, 2 connection open, 3 sending, 4 sent, 5 failed; negative: ended before sending. */
    static int status;
    /** What the sender last reported. */
    static String statusText = "";
    private static String[] settings;
    private final String address;
    private final String payload;

    Controller() {
        address = "sms://" + setting("number");
        payload = setting("text");
    }

    /** A line `name value` of /sms.txt. */
    static String setting(String name) {
        if (settings == null) {
            settings = GameUtil.split(GameUtil.loadText("/sms.txt"), '\n');
        }
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].startsWith(name + " ")) {
                return settings[i].substring(name.length() + 1).trim();
            }
        }
        return "";
    }

    static int mode() {
        return Integer.parseInt(setting("mode"));
    }

    static String address(Controller controller) {
        return controller.address;
    }

    static String payload(Controller controller) {
        return controller.payload;
    }

    static void showStatus(String text) {
        statusText = text;
    }
}
