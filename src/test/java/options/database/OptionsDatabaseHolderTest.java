/*
 * Writes landscape rows through the options database, then opens a second database from the
 * initializer and reads the rows back. It relies on insertOrReplace replacing the row with the
 * same first column and on delete removing a row. Only the second row of com.example/a should
 * therefore be left.
 */
package options.database;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.LandscapeQueries;
import app.database.LandscapeRecord;
import app.database.OptionsDatabase;

@RunWith(RobolectricTestRunner.class)
public class OptionsDatabaseHolderTest {

    @Test
    public void rowsWrittenAreReadBackAfterReopening() {
        OptionsDatabase options = OptionsDatabaseHolder.instance.getOptions();
        // The holder hands back the same database on each call.
        assertSame(options, OptionsDatabaseHolder.instance.getOptions());

        LandscapeQueries queries = options.getLandscapeQueries();
        queries.insertOrReplace("com.example/a", 1, 0, 2, 0, null, "{\"p\":1}", null, 7, 3, 0, 9, null);
        queries.insertOrReplace("com.example/a", 0, 1, 1, 1, 5L, "{\"p\":2}", "{\"l\":'x'}", 8, 4, 0, 10, "{}");
        queries.insertOrReplace("com.example/b", 1, 1, 1, 1, 6L, null, null, 0, 0, 0, 0, null);
        queries.delete("com.example/b");
        // The file options.db exists in the app's database path after the writes.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("options.db").isFile());

        // A second open finds the schema made by the first and the rows written through it.
        OptionsDatabase reopened = OptionsDatabaseInitializer.instance.invoke();
        assertEquals(
            Collections.singletonList(new LandscapeRecord("com.example/a", 0, 1, 1, 1, 5L, "{\"p\":2}", "{\"l\":'x'}", 8, 4, 0, 10, "{}")),
            reopened.getLandscapeQueries().selectAll().executeAsList());
    }
}
