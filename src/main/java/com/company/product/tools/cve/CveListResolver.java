/*
 * Reads CVE ids, one per line, from a fixed input file and fetches each id's public NVD detail
 * page. It cuts the description and score out of the raw HTML by searching for marker strings, not
 * by parsing it. Each result becomes a formatted line paired with a numeric score. After every id
 * is read, the lines are sorted highest score first and written to a fixed output file. Requests
 * are spaced 250 ms apart, and any exception stops the run with a stack trace.
 */
package com.company.product.tools.cve;

import com.company.product.utils.net.HttpUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CveListResolver {
  private static final String FILE_INPUT_PATH = "E:/Acme Vault - Trial Vulnerabilities.txt";
  private static final String FILE_OUTPUT_PATH = "E:/Acme Vault - Trial Vulnerabilities.txt-result.txt";
  private static final String DESCRIPTION_TOKEN = "<p data-testid=\"vuln-description\">";
  /**
   * The CVSS 3 panel score is preferred; the CNA panel marker is searched only when this one is
   * absent.
   */
  private static final String CVSS3_SCORE_TOKEN = "data-testid=\"vuln-cvss3-panel-score\">";
  private static final String CNA_SCORE_TOKEN = "data-testid=\"vuln-cvss3-cna-panel-score\">";

  /**
   * Pairs the numeric score used for ordering with the full output line, which is all that gets
   * written.
   */
  private static class CVE implements Comparable<CVE> {
    private Float score;
    private String description;

    public CVE(Float score, String description) {
      this.score = score;
      this.description = description;
    }

    @Override
    public int compareTo(CVE o) {
      // Compares the other score to this one, reversing natural order, so 9.8 sorts before 5.3.
      return o.score.compareTo(this.score);
    }
  }

  public static void main(String[] args) {
    String urlTemplate = "https://nvd.nist.gov/vuln/detail/{0}";
    List<CVE> cveList = new ArrayList<>(100);

    try (BufferedReader br = new BufferedReader(new FileReader(FILE_INPUT_PATH))) {
      String cveId;

      while ((cveId = br.readLine()) != null) {
        // Whitespace around the id is trimmed before it goes into the URL and the output line.
        cveId = cveId.trim();
        System.out.println(cveId);

        String url = MessageFormat.format(urlTemplate, cveId);
        String page = HttpUtils.readHtmlPage(url, 10000, 10000);
        int index = page.indexOf(DESCRIPTION_TOKEN);
        String description;

        // A missing marker gives "?"; otherwise the description is the trimmed text from the
        // marker's end up to the next closing p tag.
        if (index == -1) {
          description = "?";
        } else {
          int beginIndex = index + DESCRIPTION_TOKEN.length();
          int endIndex = page.indexOf("</p>", beginIndex);
          description = page.substring(beginIndex, endIndex);
          description = description.trim();
        }

        index = page.indexOf(CVSS3_SCORE_TOKEN);
        int tokenLength = CVSS3_SCORE_TOKEN.length();

        if (index == -1) {
          index = page.indexOf(CNA_SCORE_TOKEN);
          tokenLength = CNA_SCORE_TOKEN.length();
        }

        String score;

        // With neither panel present the score is "0.0", so such ids land at the bottom with other
        // zero scores.
        if (index == -1) {
          score = "0.0";
        } else {
          int beginIndex = index + tokenLength;
          int endIndex = page.indexOf("</a>", beginIndex);
          score = page.substring(beginIndex, endIndex);
          score = score.trim();
        }

        // Pads the id to 18 characters and the raw score text to 12, keeping the pipe-separated
        // columns aligned.
        String result = StringUtils.leftPad(cveId, 18) + " | " + StringUtils.leftPad(score, 12) + " | " + description + " | " + url;
        // Keeps only digits, dots and commas, so a score text such as "7.5 HIGH" becomes "7.5"
        // before parsing.
        String scoreNumber = score.replaceAll("[^,.0-9]", "");
        float scoreValue;
        try {
          scoreValue = Float.parseFloat(scoreNumber);
        } catch (NumberFormatException e) {
          // a panel without a number, such as "N/A", counts as 0.0, as a missing panel does
          scoreValue = 0.0f;
        }
        cveList.add(new CVE(scoreValue, result));

        //noinspection BusyWait
        Thread.sleep(250);
      }

      // Collections.sort is stable, so ids with equal scores keep their input order.
      Collections.sort(cveList);

      // The output file is opened only here, so a failure on any id leaves no output written.
      try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(FILE_OUTPUT_PATH)))) {
        for (CVE cve : cveList) {
          out.println(cve.description);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
