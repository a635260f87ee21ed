/*
 * Holds only compile-time constants, grouped in nested classes so a caller reaches each one by a
 * dotted path such as IPinpadConst.startPinInput.param.pan.BUNDLE_NAME. Each BUNDLE_NAME string
 * equals the simple name of the class that holds it, and the classes hold no state or methods.
 */
package com.galvoro.smartpos.deviceservice.aidl;

/**
 * The nested classes are inner classes, but their static final constants can still be read without
 * creating any instance.
 */
public class IPinpadConst {
    public class startPinInput {

        /**
         * Every key in this group is spelled exactly as its class is named, for example "pinLimit"
         * under pinLimit.
         */
        public class param {
            public class isOnline {
                public static final String BUNDLE_NAME = "isOnline";
            }

            public class pan {
                public static final String BUNDLE_NAME = "pan";
            }

            public class pinLimit {
                public static final String BUNDLE_NAME = "pinLimit";
            }

            /**
             * Unlike its siblings, desType adds four distinct int codes, 1 through 4, alongside
             * its key; renumbering them changes the value every caller passes.
             */
            public class desType{
                public static final String BUNDLE_NAME = "desType";
                public static final int type3DES = 1;
                public static final int typeAES = 2;
                public static final int typeSM4 = 3;
                public static final int typeDUKPT_3DES = 4;
            }

            public class timeout {
                public static final String BUNDLE_NAME = "timeout";
            }

            public class promptString {
                public static final String BUNDLE_NAME = "promptString";
            }
        }

        /**
         * Twelve keys here: Display_One through Display_Nine, Display_Zero, Display_Confirm and
         * Display_BackSpace, each string again matching its class name.
         */
        public class globleParam{
            public class Display_One{
                public static final String BUNDLE_NAME = "Display_One";
            }
            public class Display_Two{
                public static final String BUNDLE_NAME = "Display_Two";
            }
            public class Display_Three{
                public static final String BUNDLE_NAME = "Display_Three";
            }
            public class Display_Four{
                public static final String BUNDLE_NAME = "Display_Four";
            }
            public class Display_Five{
                public static final String BUNDLE_NAME = "Display_Five";
            }
            public class Display_Six{
                public static final String BUNDLE_NAME = "Display_Six";
            }
            public class Display_Seven{
                public static final String BUNDLE_NAME = "Display_Seven";
            }
            public class Display_Eight{
                public static final String BUNDLE_NAME = "Display_Eight";
            }
            public class Display_Nine{
                public static final String BUNDLE_NAME = "Display_Nine";
            }
            public class Display_Zero{
                public static final String BUNDLE_NAME = "Display_Zero";
            }
            public class Display_Confirm{
                public static final String BUNDLE_NAME = "Display_Confirm";
            }
            public class Display_BackSpace{
                public static final String BUNDLE_NAME = "Display_BackSpace";
            }
        }
    }
}
