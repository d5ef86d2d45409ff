/*
 * Names two shared Language commands; isCh and isEn compare by reference, so an equal but
 * separately built Language matches neither.
 */
package com.telnevex.printer.buidler;

public class Language extends Command{

    public static final Language DEFAULT = new Language(new byte[]{});

    public static final Language CHINESE = new Language(new byte[]{});

    public Language(byte[] bytes) {
        super(bytes);
    }

    public static boolean isCh(Language lang){
        return CHINESE == lang;
    }

    public static boolean isEn(Language lang){
        return DEFAULT == lang;
    }

}
