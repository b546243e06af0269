/*
 * Maps a URI string to an activity class through a fixed table of DeepLinkEntry patterns, as the
 * deeplinkdispatch Parser interface asks. parseUri walks the table in list order and returns the
 * first entry whose pattern matches, or null when none does. The care profile screen can be
 * reached through a custom-scheme URI and through http and https web addresses. The care screen
 * has two patterns, a bare one and one with a {screen} path parameter, and both lead to the same
 * activity.
 */
package com.torsatia.android.findsterduo.helper;

import com.airbnb.deeplinkdispatch.DeepLinkEntry;
import com.airbnb.deeplinkdispatch.Parser;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.activity.care.CareActivity;
import com.torsatia.android.findsterduo.activity.care.CareProfileActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AppDeepLinkModuleLoader implements Parser {

   /**
    * The table is wrapped as unmodifiable, so entries cannot be added or removed at runtime. Its
    * order matters, because parseUri returns the first match it finds.
    */
   public static final List<DeepLinkEntry> REGISTRY = Collections.unmodifiableList(
      Arrays.asList(
         new DeepLinkEntry(
            "exampleapp:///careprofile",
            DeepLinkEntry.Type.CLASS,
            CareProfileActivity.class,
            null
         ),
         new DeepLinkEntry(
            "exampleapp://care",
            DeepLinkEntry.Type.CLASS,
            CareActivity.class,
            null
         ),
         new DeepLinkEntry(
            "exampleapp://devices/firmware_update",
            DeepLinkEntry.Type.CLASS,
            TrinityUtilsActivity.class,
            null
         ),
         new DeepLinkEntry(
            "http://open.app.example/careprofile",
            DeepLinkEntry.Type.CLASS,
            CareProfileActivity.class,
            null
         ),
         new DeepLinkEntry(
            "https://open.app.example/careprofile",
            DeepLinkEntry.Type.CLASS,
            CareProfileActivity.class,
            null
         ),
         new DeepLinkEntry(
            "exampleapp://care/{screen}",
            DeepLinkEntry.Type.CLASS,
            CareActivity.class,
            null
         )
      )
   );

   @Override
   public DeepLinkEntry parseUri(String uri) {
      for (DeepLinkEntry entry : REGISTRY) {
         // When more than one pattern could match a URI, the entry that comes first in REGISTRY
         // wins.
         if (entry.matches(uri)) return entry;
      }
      // The method returns null when no pattern matches, so every caller must handle a URI that is
      // not recognised.
      return null;
   }
}
