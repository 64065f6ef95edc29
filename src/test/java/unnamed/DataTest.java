/*
 * Loads each resource through lines, which asserts CRLF endings and splits it, then one test
 * checks counts and field rules of the language, team, draw and palette files.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The shipped data in the shapes the game reads: CRLF lines, fixed line counts and fields. */
public class DataTest {
    static String[] lines(String resource) throws IOException {
        InputStream in = DataTest.class.getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        String text = out.toString("ISO-8859-1");
        // Every line, the last too, must end in CRLF: equal counts on splitting by CRLF and by LF
        // mean no lone LF.
        assertTrue(resource + " ends its lines in CRLF", text.endsWith("\r\n") && text.split("\r\n", -1).length == text.split("\n", -1).length);
        // Dropping the final CRLF avoids an empty last element, and limit -1 keeps blank lines;
        // e.g. "a\r\n\r\n" gives ["a", ""].
        return text.substring(0, text.length() - 2).split("\r\n", -1);
    }

    @Test
    public void languageTeamsAndDrawsHaveTheirShapes() throws IOException {
        assertEquals(110, lines("/dat/l1").length);
        String[] team = lines("/dat/team");
        // Sixteen squads of squadSize rows, eight fields each, field 1 one of PDCA and fields 4-6
        // summing to 12-20.
        assertEquals(16 * SoccerCanvas.squadSize, team.length);
        for (int i = 0; i < team.length; i++) {
            String[] field = team[i].split(",");
            assertEquals(team[i], 8, field.length);
            assertTrue(team[i], field[1].length() == 1 && "PDCA".indexOf(field[1]) >= 0);
            // squad place 0 starts in goal
            assertTrue(team[i], i % SoccerCanvas.squadSize > 0 || field[1].equals("P"));
            int strength = Integer.parseInt(field[4]) + Integer.parseInt(field[5]) + Integer.parseInt(field[6]);
            assertTrue(team[i], strength >= 12 && strength <= 20);
        }
        String[] draws = lines("/dat/grp");
        assertEquals(9, draws.length);
        for (int i = 0; i < draws.length; i++) {
            String[] teams = draws[i].split(",");
            // Each of nine draws lists sixteen distinct team numbers, none above 16.
            boolean[] seen = new boolean[17];
            for (int j = 0; j < teams.length; j++) {
                int t = Integer.parseInt(teams[j]);
                assertTrue(draws[i], !seen[t]);
                seen[t] = true;
            }
            assertEquals(16, teams.length);
        }
        String[] palette = lines("/dat/back");
        // The third line gives how many lines follow the first three.
        assertEquals(3 + Integer.parseInt(palette[2]), palette.length);
    }
}
