package com.velberia.lighting.utils;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits a name into tokens for sorting and search: a run of Latin letters or digits is one token
 * whose target is the run itself; each Chinese character is a token whose target is the initial
 * letter of its pinyin (张 gives "Z"); any other character is a token of its own.
 * <p>
 * The letter comes from the GB2312 code of the character: its 3755 common characters (0xB0A1 to
 * 0xD7F9) are ordered by pinyin, so the first code of each initial bounds that letter. Other
 * characters are placed among the first characters of each initial by the Chinese collator,
 * which orders by pinyin where the platform collator does (ICU on Android).
 */
public class HanziToPinyin {

    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /** First GB2312 code of each initial in LETTERS, then the end of the common characters. */
    private static final int[] GB_BOUNDS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6,
            0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA,
            0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA
    };

    /** The character that sorts first in pinyin order for each initial in LETTERS. */
    private static final String COLLATOR_BOUNDS = "吖丷嚓咑妸发旮哈丌咔垃呣拏喔妑七呥仨他屲夕丫帀";

    private static HanziToPinyin sInstance;

    private final Collator mCollator;

    public static class Token {
        public String target;

        public Token(String target) {
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mCollator = Collator.getInstance(Locale.CHINA);
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 0x80 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            if (latin.length() > 0) {
                tokens.add(new Token(latin.toString()));
                latin.setLength(0);
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            char letter = isHan(c) ? initialOf(c) : 0;
            tokens.add(new Token(letter != 0 ? String.valueOf(letter) : String.valueOf(c)));
        }
        if (latin.length() > 0) {
            tokens.add(new Token(latin.toString()));
        }
        return tokens;
    }

    private static boolean isHan(char c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF);
    }

    /**
     * The uppercase pinyin initial of a Chinese character, or 0 when none is known.
     */
    private char initialOf(char c) {
        int code = gbCode(c);
        if (code >= GB_BOUNDS[0] && code < GB_BOUNDS[GB_BOUNDS.length - 1]) {
            for (int i = LETTERS.length() - 1; i >= 0; i--) {
                if (code >= GB_BOUNDS[i]) {
                    return LETTERS.charAt(i);
                }
            }
        }
        String s = String.valueOf(c);
        synchronized (mCollator) {
            for (int i = LETTERS.length() - 1; i >= 0; i--) {
                if (mCollator.compare(s, String.valueOf(COLLATOR_BOUNDS.charAt(i))) >= 0) {
                    return LETTERS.charAt(i);
                }
            }
        }
        return 0;
    }

    private static int gbCode(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes("GB2312");
            if (bytes.length == 2) {
                return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
            }
        } catch (UnsupportedEncodingException e) {
            // no GB2312 charset: the collator decides alone
        }
        return -1;
    }
}
