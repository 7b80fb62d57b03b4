/*
 * Lists an enum's constant names in the order they are declared.
 */
package com.fenvaza.mallcomm.common;

public class EnumNames {

    public static String[] getNames(Class<? extends Enum<?>> enumClass) {
        // getEnumConstants gives the constants in declaration order; for a class that is not an
        // enum it gives null and the next line throws.
        Enum<?>[] constants = enumClass.getEnumConstants();
        String[] names = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            names[i] = constants[i].name();
        }
        return names;
    }
}
