/*
 * Tests FoursquareConnection.getNearbyVenues against whatever base address the system property
 * foursquare.api holds. The first test runs stubs/FoursquareStub.java as a child JVM serving a
 * temporary venues file. The second points the property at a port with no listener.
 */
package net.eltero.drinkmonk.foursquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Asks the Foursquare stand-in in stubs/, started as its README says, for venues near a point. */
@RunWith(RobolectricTestRunner.class)
public class FoursquareConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearAddress() {
		// Both tests set the property, so clearing it after each test keeps one test's address
		// from leaking into the next.
		System.clearProperty("foursquare.api");
	}

	@Test
	public void nearbyVenuesComeNearestFirstWithCategories() throws Exception {
		File venues = folder.newFile("venues.csv");
		// The query point is 52.5,13.4. Venue 10 sits on it (0 m), 20 is 0.002° north (about 222
		// m), 30 is 0.0045° north (about 500 m) and 40 is 0.1° north (about 11 km). The stub keeps
		// only venues within 1000 m and sorts them by distance, so the expected ids are 10, 20, 30
		// even though the file lists them out of order. Venue 20's empty category makes the stub
		// omit primarycategory, hence the expected null.
		Files.write(venues.toPath(), Arrays.asList(
				"30,52.5045,13.4,Bar,http://icons/bar.png",
				"10,52.5,13.4,Pub,http://icons/pub.png",
				"20,52.502,13.4,,",
				"40,52.6,13.4,Bar,http://icons/bar.png"));
		// Port "0" lets the OS choose a free port, and stderr is inherited so stub failures show
		// in the test output.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FoursquareStub.java", "0", venues.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// The stub prints its address only after server.start(), so this read also waits until
			// it listens. Null means it exited without printing.
			String api = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
			assertNotNull("the stand-in did not start", api);
			System.setProperty("foursquare.api", api);

			VenueGroup[] groups = FoursquareConnection.getInstance().getNearbyVenues(52.5, 13.4);
			assertEquals(1, groups.length);
			assertEquals("Nearby", groups[0].getType());
			Venue[] found = groups[0].getVenues();
			long[] ids = new long[found.length];
			for (int i = 0; i < found.length; i++)
				ids[i] = found[i].getId();
			assertArrayEquals(new long[] { 10, 20, 30 }, ids);
			assertEquals("Pub", found[0].getPrimaryCategory().getNodeName());
			assertEquals("http://icons/pub.png", found[0].getPrimaryCategory().getIconUrl());
			assertNull(found[1].getPrimaryCategory());
			assertEquals("Bar", found[2].getPrimaryCategory().getNodeName());
		} finally {
			// Waiting after destroy makes sure the child JVM and its port are gone before the next
			// test runs.
			stub.destroy();
			stub.waitFor();
		}
	}

	@Test
	public void noServerGivesNull() throws Exception {
		int port;
		// Binding to port 0 and closing at once gives a port that was just free, so nothing
		// listens there. The test expects null rather than an exception.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("foursquare.api", "http://localhost:" + port + "/v1/");
		assertNull(FoursquareConnection.getInstance().getNearbyVenues(52.5, 13.4));
	}
}
