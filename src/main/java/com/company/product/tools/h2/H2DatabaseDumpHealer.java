/*
 * Repairs an H2 SQL dump by dropping duplicate INSERT rows in two passes over the same input file.
 * The first pass maps a key made of table name and first value to the last line seen with that
 * key. The second pass copies the dump, writing an INSERT line only if it matches the mapped line
 * for its key, and then clears that key. Lines not starting with "INSERT INTO O", or without a
 * comma, pass through unchanged. Dropped lines are printed and counted.
 */
package com.company.product.tools.h2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Tool for fixing duplicates in H2 exported SQL file. Result file can be used in H2 db import.
 */
public class H2DatabaseDumpHealer {
  public static final String H2_DUMP_INPUT_PATH = "E:/product01.h2.sql";
  public static final String H2_DUMP_OUTPUT_PATH = "E:/product01.h2.sql.out";
  public static final boolean USE_FIRST_DUPLICATE_AS_VALID_LINE = false;

  public static void main(String[] args) {
    // Later lines overwrite earlier ones under the same key, so the map ends up holding the last
    // line per key.
    Map<String, String> map = new HashMap<>(1000000);
    int count = 0;

    try (BufferedReader br = new BufferedReader(new FileReader(H2_DUMP_INPUT_PATH), 1024 * 1024 /*1M*/)) {
      String line;

      while ((line = br.readLine()) != null) {
        if (line.startsWith("INSERT INTO O")) {
          // Text after "INTO " up to one character before "VALUES": "INSERT INTO ORDERS
          // VALUES(5,'a')" gives "ORDERS".
          String tableId = line.substring("INTO ".length() + line.indexOf("INTO O"), line.indexOf("VALUES") - 1);

          if (!isValidTable(tableId) || !line.contains(",")) {
            continue;
          }

          // From just after the first "(" to the first comma, so the example above gives id "5"
          // and key "ORDERS_5".
          String id = line.substring(1 + line.indexOf("("), line.indexOf(","));
          String key = tableId + "_" + id;

          map.put(key, line);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      // an incomplete map would drop valid rows as duplicates, so no output is written
      return;
    }

    try (BufferedReader br = new BufferedReader(new FileReader(H2_DUMP_INPUT_PATH));
         PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(H2_DUMP_OUTPUT_PATH)))) {
      String line;

      while ((line = br.readLine()) != null) {
        if (line.startsWith("INSERT INTO O")) {
          String tableId = line.substring("INTO ".length() + line.indexOf("INTO O"), line.indexOf("VALUES") - 1);

          if (!isValidTable(tableId) || !line.contains(",")) {
            // Lines that the first pass skipped are copied as they are.
            out.println(line);
            continue;
          }

          String id = line.substring(1 + line.indexOf("("), line.indexOf(","));
          String key = tableId + "_" + id;
          String validLine = map.get(key);

          // Compared ignoring case; an earlier line with the same key, or a repeat after the key
          // was cleared, is dropped and counted.
          if (validLine == null || !validLine.equalsIgnoreCase(line)) {
            System.out.println("Duplicate line found. Current line/Valid line (null is ok): \n" + line + "\n" + validLine);
            count++;
          } else {
            // Clearing the entry makes any later identical line find null, so only one copy per
            // key is written.
            map.put(key, null);
            out.println(line);
          }
        } else {
          out.println(line);
        }
      }

      System.out.println("Duplicate line count: " + count);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Lines whose table fails this check are left out of the map and copied unchanged.
   */
  private static boolean isValidTable(String tableId) {
      // all tables are processed
      return true;
  }
}
