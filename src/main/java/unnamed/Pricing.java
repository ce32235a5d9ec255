package unnamed;

import java.io.InputStream;

/** The price of one purchase SMS, as the settings in /sms.txt give it. */
public final class Pricing {

    /** The price, e.g. "2"; with the unit "2元". */
    public static String priceText(boolean withUnit) {
        StringBuffer settings = new StringBuffer();
        try {
            InputStream in = Pricing.class.getResourceAsStream("/sms.txt");
            for (int c; (c = in.read()) >= 0; ) {
                settings.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            return "";
        }
        int at = settings.toString().indexOf("\nprice ");
        String price = settings.toString().substring(at + 7, settings.toString().indexOf('\n', at + 7)).trim();
        return withUnit ? price + "元" : price;
    }
}
