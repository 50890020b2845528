package au.com.dalvetra.lang;

/**
 * Chinese, Japanese and Korean: languages whose text joins words without spaces.
 */
public class CJK {

    public static boolean isCJKLangCode(String langCode) {
        if (langCode == null || langCode.length() < 2)
            return false;
        String code = langCode.substring(0, 2).toLowerCase();
        return code.equals("zh") || code.equals("ja") || code.equals("ko");
    }
}
