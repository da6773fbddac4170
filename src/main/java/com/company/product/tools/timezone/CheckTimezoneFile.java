/*
 * Checks a stored JSON list of time zone definitions against one built from the running JVM's
 * TimeZone data. main builds and prints the fresh list, reads the stored list, indexes both by
 * zone ID, and for each stored ID reports a missing zone or a differing label or raw offset. For a
 * difference it prints the fresh entry. Zones present only in the JVM list are not reported.
 */
package com.company.product.tools.timezone;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class CheckTimezoneFile {

    /**
     * Milliseconds per minute; getRawOffset returns milliseconds, so dividing gives whole minutes.
     */
    public static final int TO_MINUTES = 60_000;

    private static String PATH = "e:/timezones.json";

    public static void main(String[] args) throws IOException {
        Gson gson = SerializationUtils.getSharedGsonInstance();

        List<CheckTimezoneDefinition> latest = collectCurrentDefinitions();
        System.out.println("Known zones: ");
        latest.forEach(tz -> System.out.println(tz.toString()));

        List<CheckTimezoneDefinition> current;
        try (FileReader reader = new FileReader(PATH)) {
            current = gson.fromJson(
                    reader,
                    new TypeToken<List<CheckTimezoneDefinition>>(){}.getType()
            );
        }

        // toMap throws IllegalStateException if two entries share an ID.
        Map<String, CheckTimezoneDefinition> currentMap = current.stream().collect(Collectors
                .toMap(CheckTimezoneDefinition::getValue, it -> it));
        Map<String, CheckTimezoneDefinition> latestMap = latest.stream().collect(Collectors
                .toMap(CheckTimezoneDefinition::getValue, it -> it));

        for (String id : currentMap.keySet()) {
            CheckTimezoneDefinition latestTz = latestMap.get(id);

            if (latestTz == null) {
                System.out.println("Cannot find: " + id);
                continue;
            }

            CheckTimezoneDefinition currentTz = currentMap.get(id);
            boolean different = false;

            if (!currentTz.getName().equals(latestTz.getName())) {
                System.out.println("Different name: " + id);
                different = true;
            }

            if (!currentTz.getRawOffset().equals(latestTz.getRawOffset())) {
                System.out.println("Different raw offset: " + id);
                different = true;
            }

            if (different) {
                System.out.println(latestTz.toString());
            }
        }

        System.out.println("= Check complete =");
    }

    /**
     * Builds one definition per ID, labelled like "(UTC+05:30, id) name", with the offset in
     * hours. For -210 minutes: -210 / 60 truncates to -3, shown as "-03"; |-210 % 60| is 30,
     * giving "UTC-03:30" and raw offset "-3.5000".
     */
    public static List<CheckTimezoneDefinition> collectCurrentDefinitions() {
        String[] ids = TimeZone.getAvailableIDs();
        String prevId = "";

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Fixing the decimal point keeps the raw offset text independent of the default locale.
        symbols.setDecimalSeparator('.');

        NumberFormat hoursFormatter = new DecimalFormat("+00;-00");
        NumberFormat minutesFormatter = new DecimalFormat("00");
        NumberFormat rawOffsetFormatter = new DecimalFormat("0.0000", symbols);

        List<CheckTimezoneDefinition> definitions = new ArrayList<>();

        int offMin;
        String name;
        for (String id : ids) {

            offMin = TimeZone.getTimeZone(id).getRawOffset() / TO_MINUTES;
            // getDisplayName uses the default locale, so labels match the stored ones only when
            // run under the locale they were made with.
            name = TimeZone.getTimeZone(id).getDisplayName();

            if (!prevId.equals(id)) {
                definitions.add(new CheckTimezoneDefinition()
                        .setValue(id)
                        .setName(MessageFormat.format("(UTC{0}:{1}, {2}) {3}",
                                hoursFormatter.format(offMin / 60),
                                minutesFormatter.format(Math.abs(offMin % 60)),
                                id,
                                name))
                        .setRawOffset(rawOffsetFormatter.format(offMin / (double) 60))
                        .setUse(true)
                );
            }
        }
        return definitions;
    }
}
