package nl.sollefen.android;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import me.nortavel.rad.smodel.sync.SyncTask;
import me.nortavel.rad.smodel.syncservice.SyncResult;

import nl.sollefen.android.controller.HelpSyncServiceWrapper;
import nl.sollefen.android.model.AppUser;
import nl.sollefen.android.model.ERequest;

/** The sync engine, through the app's wrapper and sync service against the server stand-in. */
public class SyncEngineTest extends AppTest {

	/**
	 * Filled by observer callbacks and read by waitFor; entries are SyncTask codes such as
	 * SYNC_SUCCESS and SYNC_FAILED.
	 */
	private final List<Integer> mResults = new ArrayList<>();

	/**
	 * Appends the result code each time the SyncResult notifies, so a repeating task can add
	 * several entries.
	 */
	private SyncResult observe(SyncResult _result) {
		_result.addObserver((o, d) -> mResults.add(_result.getSyncTaskResult()));
		return _result;
	}

	/**
	 * A new, unstored user with a fixed phone number and location; each call builds a fresh
	 * object, so a test can create more than one.
	 */
	private AppUser newUser() {
		AppUser appUser = new AppUser("reg-1", true, true, true, true, true, true, true, false, "0612345678", "", "", host.app);
		appUser.setLocationLat(52.37);
		appUser.setLocationLong(4.89);
		return appUser;
	}

	private long syncTasks(HelpSyncServiceWrapper _wrapper) {
		return tasks(_wrapper).size();
	}

	/**
	 * Reads the queued sync tasks straight from the database, so an empty table means every queued
	 * task has finished or been dropped.
	 */
	private List<SyncTask> tasks(HelpSyncServiceWrapper _wrapper) {
		try {
			return _wrapper.getDatabaseHelper().getSyncTaskDao().queryForAll();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A POST replaces the local id with the server id and marks it synchronized; a full update
	 * then sends type_fire. The request's GET repeats every 1000 ms and picks up the supplier
	 * count. After the service is stopped, the GETs counted 300 ms later stay the same 2500 ms on,
	 * more than two intervals.
	 */
	@Test
	public void createUpdateAndIntervalGetReachObserversAndChangeRows() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		AppUser appUser = newUser();
		observe(wrapper.create(appUser, SyncTask.PRIORITY_HIGH));
		waitFor("the POST", () -> mResults.contains(SyncTask.SYNC_SUCCESS));
		AppUser stored = wrapper.queryAppUser();
		long serverId = Long.parseLong(host.server.all("app_users").get(0).get("id"));
		assertEquals(serverId, stored.getId());
		assertTrue(stored.isSynchronizedId());

		stored.setTypeFire(false);
		stored.setFullUpdate(true);
		mResults.clear();
		observe(wrapper.update(stored, SyncTask.PRIORITY_HIGH));
		waitFor("the PUT", () -> mResults.contains(SyncTask.SYNC_SUCCESS));
		assertEquals("false", host.server.get("app_users", serverId).get("type_fire"));

		ERequest eRequest = new ERequest(stored, ERequest.TYPE_FIRE);
		observe(wrapper.create(eRequest, SyncTask.PRIORITY_HIGH));
		waitFor("the request", () -> host.server.all("e_requests").size() == 1 && wrapper.queryERequest().isSynchronizedId());
		long requestId = wrapper.queryERequest().getId();
		SyncResult polling = wrapper.get(requestId, ERequest.class, SyncTask.PRIORITY_LOW, 1000);
		List<Integer> polls = new ArrayList<>();
		polling.addObserver((o, d) -> polls.add(polling.getSyncTaskResult()));
		waitFor("the first GET", () -> polls.size() >= 1);
		assertEquals(0, wrapper.queryERequest().getSupplierCount());
		java.util.Map<String, String> helper = new java.util.HashMap<>();
		helper.put("e_request_id", Long.toString(requestId));
		host.server.insert("suppliers", helper);
		waitFor("a later GET", () -> wrapper.queryERequest().getSupplierCount() == 1 && polls.size() >= 2);

		// destroyed by the system while waiting for the next GET: it sends no more
		host.stop(nl.sollefen.android.controller.HelpSyncService.class);
		Thread.sleep(300);
		long gets = host.server.requests.stream().filter(r -> r.startsWith("GET /e_requests/")).count();
		Thread.sleep(2500);
		assertEquals(gets, host.server.requests.stream().filter(r -> r.startsWith("GET /e_requests/")).count());
		wrapper.close();
	}

	/**
	 * Offline, a high priority create is tried three times, reports SYNC_FAILED, and is then
	 * removed along with the user it never sent.
	 */
	@Test
	public void failedHighTaskIsRetriedThenDroppedWithItsUnsentModel() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		host.server.offline = true;
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		waitFor("the failure", () -> mResults.contains(SyncTask.SYNC_FAILED));
		assertEquals(host.server.requests.toString(), 3, host.server.requests.stream().filter("POST /app_users"::equals).count());
		waitFor("the task dropped", () -> syncTasks(wrapper) == 0);
		assertFalse(wrapper.oneAppUserExists());
	}

	/**
	 * Offline, a medium priority update also makes three PUT attempts but keeps its task; once
	 * online the postponed PUT goes through, and 52.40 reaches the server as "52.4".
	 */
	@Test
	public void failedMediumTaskIsPostponedUntilTheServerAnswers() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		waitFor("the POST", () -> mResults.contains(SyncTask.SYNC_SUCCESS));
		AppUser stored = wrapper.queryAppUser();
		host.server.offline = true;
		host.server.requests.clear();
		mResults.clear();
		stored.setLocationLat(52.40);
		observe(wrapper.update(stored, SyncTask.PRIORITY_MEDIUM));
		waitFor("the failure", () -> mResults.contains(SyncTask.SYNC_FAILED));
		assertEquals(host.server.requests.toString(), 3, host.server.requests.stream().filter(r -> r.startsWith("PUT /app_users/")).count());
		assertEquals(1, syncTasks(wrapper));

		host.server.offline = false;
		waitFor("the postponed PUT", () -> "52.4".equals(host.server.get("app_users", stored.getId()).get("location_lat")));
		waitFor("the task done", () -> syncTasks(wrapper) == 0);
	}

	/**
	 * One POST and 100 PUTs give 101 tasks; the latitude runs from 52.401 for update 1 to 52.5 for
	 * update 100. All tasks must share the first task's later execute time, so the PUTs wait along
	 * with the unsent POST.
	 */
	@Test
	public void tasksOfAPostponedModelWaitWithIt() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		host.server.offline = true;
		AppUser appUser = newUser();
		wrapper.create(appUser, SyncTask.PRIORITY_MEDIUM);
		// updates in quick succession, several within one millisecond, each with its own task
		for (int update = 1; update <= 100; update++) {
			appUser.setLocationLat(52.40 + update / 1000.0);
			wrapper.update(appUser, SyncTask.PRIORITY_MEDIUM);
		}
		long queued = System.currentTimeMillis();
		waitFor("the POST postponed with the PUTs", () -> {
			List<SyncTask> tasks = tasks(wrapper);
			return tasks.size() == 101 && tasks.get(0).getExecuteAfter() > queued
					&& tasks.stream().allMatch(t -> t.getExecuteAfter() == tasks.get(0).getExecuteAfter());
		});
	}

	/**
	 * After one step the test thread sleeps without settling, so the main looper stays idle while
	 * both tasks run and leave the table; the waitFor that follows settles and must then see both
	 * results.
	 */
	@Test
	public void tasksThatFinishBeforeTheirBroadcastsAreHandledBothReport() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		host.step();
		// the main thread is busy while both tasks run and are removed
		long end = System.currentTimeMillis() + 45000;
		while (syncTasks(wrapper) > 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		waitFor("both results", () -> mResults.size() == 2);
	}

	/**
	 * A 500 answer makes the delete report SYNC_FAILED as its first result.
	 */
	@Test
	public void serverErrorFailsADelete() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		waitFor("the POST", () -> mResults.contains(SyncTask.SYNC_SUCCESS));
		host.server.error = 500;
		mResults.clear();
		observe(wrapper.delete(wrapper.queryAppUser(), SyncTask.PRIORITY_HIGH));
		waitFor("the DELETE", () -> !mResults.isEmpty());
		assertEquals(Integer.valueOf(SyncTask.SYNC_FAILED), mResults.get(0));
	}

	/**
	 * A request stored locally under id 4242, which the server lacks, is removed from the local
	 * store once its GET comes back.
	 */
	@Test
	public void notFoundDeletesTheRow() throws Exception {
		HelpSyncServiceWrapper wrapper = data();
		observe(wrapper.create(newUser(), SyncTask.PRIORITY_HIGH));
		waitFor("the POST", () -> mResults.contains(SyncTask.SYNC_SUCCESS));
		ERequest eRequest = new ERequest(wrapper.queryAppUser(), ERequest.TYPE_HEART);
		eRequest.setId(4242);
		wrapper.getDao(ERequest.class).create(eRequest);
		mResults.clear();
		observe(wrapper.get(4242, ERequest.class, SyncTask.PRIORITY_HIGH, 0));
		waitFor("the GET", () -> !mResults.isEmpty());
		assertFalse(wrapper.oneActiveERequestExists());
	}
}
