/*
 * Holds string constants; the nested Events class names the subscription-creation event and cannot
 * be instantiated.
 */
package com.torsatia.android.findsterduo.care.util;

public class CareConstants {

    public final class Events {
        public static final String CARE_SUBSCRIBE_TO = "care.subscription.create_new";

        private Events() {

        }
    }

}
