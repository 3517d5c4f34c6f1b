/*
 * Turns the android.os.Build brand and model strings into readable device names, in a full form
 * and a short form. getDeviceName switches on Build.BRAND. Some brands return at once with a fixed
 * pattern. Others decode the model code into modelName and break out to the end of the method,
 * where the full form adds the raw model in parentheses. Results are memoized in two static
 * fields, so later calls return the first computed string for that mode. getEncodedDeviceName
 * escapes the result of getDeviceName, while getModelDisplayName decodes a wearable model string
 * passed in by the caller and does not use Build.
 */
package app.device;

import android.os.Build;

public class DeviceName {

    /**
     * Memoized result for fullName == true, and cachedShortName below holds the one for false;
     * null means not yet computed. The early-return branches fill both with the same string, while
     * the decoding branches fill only the one for the requested mode.
     */
    private static String cachedFullName;
    private static String cachedShortName;

    /**
     * Prefixes the release string as reported by the platform; a release of "10" gives "Android
     * 10".
     */
    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Percent-encodes only '+' and '&', leaving spaces and parentheses as they are. For SM-G975U
     * the full name "Galaxy S10+ (US) (SM-G975U)" becomes "Galaxy S10%2B (US) (SM-G975U)".
     */
    public static String getEncodedDeviceName(boolean fullName) {
        return getDeviceName(fullName).replace("+", "%2B").replace("&", "%26");
    }

    // Maps a Samsung wearable model code to a display name; unknown codes are returned unchanged.
    public static String getModelDisplayName(String model, boolean fullName) {
        // substring(6, 7) below would throw for strings under seven characters, so those are
        // handed back untouched instead.
        if (model.length() < 7) return model;
        // Characters 4–5 pick the series and character 6 picks the option; the character at index
        // 3 is never checked. For "SM-R805" the series is "80" and the option is "5", so a full
        // name gives "Galaxy Watch 46mm 4G".
        String name = model.substring(4, 6);
        String modelOptionChar = model.substring(6, 7);
        String modelName;
        // Cases in this outer switch only set modelName and reach the final return, where the "
        // 4G" suffix can be added. The inner switch returns directly, so its names never get that
        // suffix.
        switch (name) {
            case "80": modelName = "Galaxy Watch" + (fullName ? " 46mm" : ""); break;
            case "81": modelName = "Galaxy Watch" + (fullName ? " 42mm" : ""); break;
            case "82": modelName = "Galaxy Active2" + (fullName ? " 44mm" : ""); break;
            case "83": modelName = "Galaxy Active2" + (fullName ? " 40mm" : ""); break;
            case "84": modelName = "Galaxy Nobel" + (fullName ? " XL" : ""); break;
            case "85": modelName = "Galaxy Nobel" + (fullName ? " X" : ""); break;
            case "76": modelName = "Gear S3" + (fullName ? " Frontier" : ""); break;
            case "77": modelName = "Gear S3" + (fullName ? " Classic" : ""); break;
            default: {
                switch (name) {
                    case "50": return "Galaxy Active";
                    case "60": return "Gear Sport";
                    case "72": return "Gear S2";
                    case "73":
                        // Only full names tell the S2 variants apart. Short names, and option
                        // characters other than 0, 2 or 5, all fall to plain "Gear S2".
                        if (fullName) {
                            switch (modelOptionChar) {
                                case "0": return "Gear S2 3G";
                                case "2": return "Gear S2 Classic";
                                case "5": return "Gear S2 Classic 3G";
                            }
                        }
                        return "Gear S2";
                    case "75": return "Gear S";
                    // These option suffixes are added whether or not fullName is set.
                    case "38": return "Gear 2" + (modelOptionChar.equals("1") ? " Neo" : "");
                    case "36": return "Gear Fit2" + (modelOptionChar.equals("5") ? " Pro" : "");
                    case "37": return "Galaxy Fit" + (modelOptionChar.equals("5") ? "-e" : "");
                }
                // Unknown series codes return the whole input model string rather than a partial
                // name.
                return model;
            }
        }
        return modelName + (fullName && modelOptionChar.equals("5") ? " 4G" : "");
    }

    public static String getDeviceName(boolean fullName) {

        // Each mode checks only its own cache, so a cached short name does not answer a full-name
        // request unless a branch filled both.
        if (fullName && cachedFullName != null) return cachedFullName;
        if (!fullName && cachedShortName != null) return cachedShortName;

        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        // Fallback used for unlisted brands and for any decoding exception, e.g. "<brand> •
        // <model>" with a U+2022 bullet.
        String fullModelName = manufacturer + " \u2022 " + model;
        String modelName = "";

        // The substring calls in the branches throw StringIndexOutOfBoundsException when a model
        // is shorter than the code layout expects. The catch below turns that into the fallback
        // name.
        try {
            switch (manufacturer) {

                // Returning here skips the tail of the method, so full and short names are
                // identical and carry no parenthesized model.
                case "google":
                    cachedShortName = "Google " + model;
                    cachedFullName = cachedShortName;
                    return cachedShortName;

                case "htc":
                case "motorola":
                    cachedShortName = model;
                    cachedFullName = model;
                    return cachedShortName;

                case "samsung":
                case "Verizon":
                    // Model numbers look like SM-<series letter><number><variant><region>
                    modelName = "";
                    // The three switches below build the name in pieces: a letter prefix, then a
                    // series number, then a variant suffix. An unknown letter or series simply
                    // adds nothing. For SM-N975F, "Note" + "10" + "+" gives the short name
                    // "Note10+".
                    String firstModelLetter = model.substring(3, 4);
                    String nameSeries = model.substring(4, 6);
                    String deviceTypeCharacter = model.substring(6, 7);
                    switch (firstModelLetter) {
                        case "G": modelName += "Galaxy S"; break;
                        case "N": modelName += "Note"; break;
                        case "A": modelName += "Galaxy A"; break;
                        case "J": modelName += "Galaxy J"; break;
                        case "C": modelName += "Galaxy C"; break;
                        case "F": modelName += "Galaxy Fold"; break;
                    }
                    switch (nameSeries) {
                        case "98": modelName += "20"; break;
                        case "97":
                            modelName += "10";
                            // Only an S-line model with variant 0 gets the "e"; SM-G970F becomes
                            // "Galaxy S10e".
                            if (firstModelLetter.equals("G")) modelName += deviceTypeCharacter.equals("0") ? "e" : "";
                            break;
                        case "96": modelName += "9"; break;
                        case "95":
                        case "81":
                        case "53":
                            modelName += "8";
                            break;
                        case "93": modelName += "7"; break;
                        // The same digits mean different phones per line: G90 gives "Galaxy S5",
                        // and A90 gives "Galaxy A90".
                        case "90": modelName += firstModelLetter.equals("G") ? "5" : "90"; break;
                        case "80": modelName += "80"; break;
                        case "70": modelName += "70"; break;
                        case "50": modelName += "50"; break;
                        case "40": modelName += "40"; break;
                        case "30": modelName += "30"; break;
                        case "20": modelName += "20"; break;
                        case "10": modelName += "10"; break;
                        case "73": modelName += "8+"; break;
                        case "60": modelName += "6"; break;
                        case "77": modelName += "10 Lite"; break;
                        case "92": modelName += firstModelLetter.equals("G") ? "6" : "9 2018"; break;
                        case "75": modelName += "7 2018"; break;
                        case "72": modelName += "7 2017"; break;
                        case "71": modelName += deviceTypeCharacter.equals("5") ? "71" : "7 2016"; break;
                        case "52": modelName += "5 2017"; break;
                        case "51": modelName += deviceTypeCharacter.equals("5") ? "51" : "5 2016"; break;
                        case "33": modelName += "3 2017"; break;
                        // Plain assignment here replaces the letter prefix built above, so SM-J610
                        // yields "Galaxy J6+" no matter what the first switch added.
                        case "61": modelName = firstModelLetter.equals("G") ? "Galaxy J7 Prime" : "Galaxy J6+"; break;
                        case "57": modelName = "Galaxy J5 Prime"; break;
                        case "91": modelName += deviceTypeCharacter.equals("5") ? "91" : "4 2014"; break;
                    }
                    // The variant suffix is appended after the series. For SM-A207F, "Galaxy A" +
                    // "20" + "s" gives "Galaxy A20s".
                    switch (deviceTypeCharacter) {
                        case "5": modelName += (firstModelLetter.equals("G") || firstModelLetter.equals("N")) ? "+" : ""; break;
                        case "6": modelName += "+ 5G"; break;
                        case "7": modelName += firstModelLetter.equals("A") ? "s" : " 5G"; break;
                        case "8": modelName += " Ultra 5G"; break;
                        case "1": modelName += " 5G"; break;
                        case "2": modelName += " Active"; break;
                    }
                    if (fullName) {
                        // substring(7) takes the whole remainder, so two-letter region codes such
                        // as "U1" or "DS" match as a unit. A seven-character model gives an empty
                        // remainder that matches no case and adds no region.
                        switch (model.substring(7)) {
                            case "W": modelName += " (Canada)"; break;
                            case "S": modelName += " (Korean)"; break;
                            case "K": modelName += " (Korean)"; break;
                            case "V": modelName += " (Verizon)"; break;
                            case "L": modelName += " (Korean)"; break;
                            case "M": modelName += " (Latin America)"; break;
                            case "I": modelName += " (Asia, Australia)"; break;
                            case "T": modelName += " (T-Mobile)"; break;
                            case "U": modelName += " (US)"; break;
                            case "N": modelName += " (Korean)"; break;
                            case "A": modelName += " (AT&T)"; break;
                            case "U1": modelName += " (US Unlocked)"; break;
                            case "P": modelName += " (Sprint)"; break;
                            case "F": modelName += " (Europe)"; break;
                            case "R4": modelName += " (US Cellular)"; break;
                            case "0": modelName += " (China)"; break;
                            case "G": modelName += " (Latin America)"; break;
                            case "DS": modelName += " (Global Dual-SIM)"; break;
                            case "FD": modelName += " (Global Dual-SIM)"; break;
                            case "FN": modelName += " (Europe)"; break;
                        }
                    }
                    break;

                case "Xiaomi":
                case "xiaomi":
                case "Redmi":
                    // Xiaomi-family brands, like google, skip decoding and return a prefixed raw
                    // model for both modes.
                    cachedShortName = "Xiaomi " + model;
                    cachedFullName = cachedShortName;
                    return cachedShortName;

                case "lge":
                    modelName = "LG";
                    // Characters 3–5 identify the model; for example, "LM-G820N" reads "G82" and
                    // gives "LG G8 ThinQ".
                    switch (model.substring(3, 6)) {
                        case "G82": modelName += " G8 ThinQ"; break;
                        case "820": modelName += " G8 ThinQ"; break;
                        case "G71": modelName += " G7 ThinQ"; break;
                        case "V50": modelName += " V50 ThinQ 5G"; break;
                        case "V45": modelName += " V50 ThinQ 5G"; break;
                        case "V40": modelName += " V40 ThinQ"; break;
                        case "US9": modelName += " V30"; break;
                        case "H93": modelName += " V30"; break;
                        case "VS9": modelName += " V30"; break;
                        case "LS9": modelName += " V30"; break;
                        case "H87": modelName += " G6"; break;
                        case "-G6": modelName += " G6"; break;
                        case "Q71": modelName += " Q Stylus"; break;
                        case "H85": modelName += " G5"; break;
                    }
                    break;

                case "OnePlus":
                    modelName = "OnePlus";
                    // Strips the "ONEPLUS" prefix plus the separator after it, so "ONEPLUS A6003"
                    // is matched as "A6003" and gives "OnePlus 6". Codes not listed leave just
                    // "OnePlus".
                    String numbers = model.startsWith("ONEPLUS") ? model.substring(8) : model;
                    switch (numbers) {
                        case "GM1910":
                        case "GM1911":
                        case "GM1913":
                        case "GM1915":
                        case "GM1917":
                            modelName += " 7 Pro";
                            break;
                        case "GM1900":
                        case "GM1901":
                            modelName += " 7";
                            break;
                        case "HD1910":
                        case "HD1911":
                        case "HD1913":
                            modelName += " 7T Pro";
                            break;
                        case "HD1900":
                        case "HD1901":
                        case "HD1903":
                        case "HD1907":
                            modelName += " 7T";
                            break;
                        case "A6000":
                        case "A6003":
                            modelName += " 6";
                            break;
                        case "A6010":
                        case "A6013":
                            modelName += " 6T";
                            break;
                        case "A5000":
                            modelName += " 5";
                            break;
                        case "A5003":
                        case "A5010":
                            modelName += " 5T";
                            break;
                    }
                    break;

                case "HUAWEI":
                    modelName = "Huawei";
                    // The first three letters select the model. "YAL" replaces the brand word
                    // entirely, giving "Honor 20" rather than "Huawei Honor 20".
                    switch (model.substring(0, 3)) {
                        case "ELE": modelName += " P30"; break;
                        case "MAR": modelName += " P30 Lite"; break;
                        case "VOG": modelName += " P30 Pro"; break;
                        case "STK": modelName += " Y9 Prime 2019"; break;
                        case "YAL": modelName = "Honor 20"; break;
                        case "POT": modelName += " P Smart 2019"; break;
                        case "SNE": modelName += " Mate 20 lite"; break;
                        case "TAS": modelName += " Mate 30"; break;
                        case "LIO": modelName += " Mate 30 Pro"; break;
                        case "NEO": modelName += " Mate RS Porsche Design"; break;
                        case "EVR": modelName += " Mate 20 X"; break;
                        case "HMA": modelName += " Mate 20"; break;
                        case "LYA": modelName += " Mate 20 Pro"; break;
                        case "CLT": modelName += " P20 Pro"; break;
                        case "EML": modelName += " P20"; break;
                        case "INE": modelName += " nova 3i"; break;
                        case "PAR": modelName += " nova 3"; break;
                        case "ANE": modelName += " P20 Lite"; break;
                        case "COL": modelName += " Honor 10"; break;
                        case "RNE": modelName += " Mate 10 lite"; break;
                        case "BLA": modelName += " Mate 10 Pro"; break;
                        case "VTR": modelName += " P10"; break;
                        case "LDN": modelName += " Y7 2018"; break;
                        case "WAS": modelName += " P10 lite"; break;
                        case "GRA": modelName += " P8 2015"; break;
                        case "VNS": modelName += " P9 lite"; break;
                        case "PRA": modelName += " P8 Lite 2017"; break;
                    }
                    break;

                case "HONOR":
                    modelName = "Honor";
                    switch (model.substring(0, 3)) {
                        case "COL": modelName += " 10"; break;
                        case "STF": modelName += " 9"; break;
                        case "JSN": modelName += " 8X"; break;
                    }
                    break;

                case "OPPO":
                    modelName = "Oppo";
                    switch (model) {
                        case "CPH1707": modelName += " R11 2017"; break;
                        case "CPH1721": modelName += " R11s Plus 2017"; break;
                        case "CPH1823": modelName += " F9 2018"; break;
                        case "CPH1877": modelName += " RX17 Pro 2018"; break;
                    }
                    break;

                case "vivo":
                    modelName = "Vivo";
                    // Skips the first five characters, so "vivo 1723" is matched as "1723". Models
                    // shorter than five characters throw and take the fallback.
                    switch (model.substring(5)) {
                        case "1723": modelName += " V9 2018"; break;
                    }
                    break;

                case "Nokia":
                    modelName = "Nokia";
                    switch (model) {
                        case "TA-1027": modelName += " 5 2017"; break;
                    }
                    break;

                case "ZTE":
                    modelName = "ZTE";
                    switch (model) { case "Z971": modelName += " BLADE SPARK 2017"; break; }
                    break;

                case "asus":
                    modelName = "ASUS";
                    // Drops a five-character prefix such as "ASUS_", so "ASUS_X01BDA" is matched
                    // as "X01BDA".
                    String productName = model.substring(5);
                    switch (productName) {
                        case "X01BDA": modelName += " Zenfone Max Pro"; break;
                        case "X00DD": modelName += " Zenfone 3 Max 2016"; break;
                        case "X00LD": modelName += " Zenfone 4 Selfie 2017"; break;
                    }
                    break;

                case "Sony":
                case "docomo":
                    modelName = "Sony";
                    switch (model) {
                        case "F8331": modelName += " Xperia XZ 2016"; break;
                        case "SO-05K": modelName += " Xperia XZ2 Compact (Japan)"; break;
                    }
                    break;

                // Any brand not listed above uses the fallback for both modes.
                default:
                    cachedShortName = fullModelName;
                    cachedFullName = fullModelName;
                    return fullModelName;
            }
        } catch (Exception e) {
            cachedShortName = fullModelName;
            cachedFullName = fullModelName;
            return fullModelName;
        }

        // Only branches that break out of the switch get here. The full form appends the raw
        // model, e.g. "Note10+ (Europe) (SM-N975F)". The short form is modelName alone, which is
        // just the brand word, such as "Nokia", when no model case matched.
        if (fullName) {
            cachedFullName = ((modelName + " (" + model + ")"));
            return cachedFullName;
        } else {
            cachedShortName = modelName;
            return modelName;
        }
    }

}
