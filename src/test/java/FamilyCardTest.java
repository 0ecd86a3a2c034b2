/*
 * Drives the FamilyCard MIDlet end to end inside MicroEmulator's headless phone, while a static
 * listener collects the text of each message the emulator reports. Each test starts from an empty
 * emulator directory and launches the MIDlet through start. It then fills the form and triggers
 * commands through fire, and checks the screen now shown and the record kept in the "Dados" store.
 * start and fire both poll through await, so later helpers assume a MIDlet is current and its
 * display is reachable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/** FamilyCard in MicroEmulator's Headless phone, its file RMS under the pom's user.home for tests. */
public class FamilyCardTest {

	/**
	 * A Vector is synchronized, so texts added from emulator threads can be read and cleared by
	 * the test thread; being static, it outlives each MIDlet launch.
	 */
	private static final List<String> messages = new Vector<String>();

	@BeforeClass
	public static void listenToPhone() {
		Message.addListener((level, title, text, throwable) -> messages.add(text));
	}

	@Before
	public void newPhone() {
		// Removing the emulator's directory under user.home drops the file-backed record stores,
		// so every test begins as a first start.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	/**
	 * listFiles returns null for a plain file or a missing path, which ends the recursion; the
	 * delete result is ignored, so a missing directory is not an error.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout, leaving
	 * the next assertion to fail.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	private static Form start() throws InterruptedException {
		// Remembering the previous MIDlet lets the wait tell a new launch apart from one left over
		// from an earlier start in the same test.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "FamilyCard" });
		// The cast assumes the first screen the MIDlet shows is a Form.
		await(() -> MIDletBridge.getCurrentMIDlet() != before && display() != null && display().getCurrent() != null);
		return (Form) display().getCurrent();
	}

	private static List<String> commands() {
		List<String> labels = new ArrayList<String>();
		for (Object ui : display().getCurrentUI().getCommandsUI())
			labels.add(((CommandUI) ui).getCommand().getLabel());
		return labels;
	}

	/** Fires the command on the phone's event thread, as its keys do, and waits for the screens that it queues. */
	private static Displayable fire(String label) throws InterruptedException {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		DisplayAccess access = display();
		Displayable shown = access.getCurrent();
		// An unknown label gives index -1, so get throws instead of firing a wrong command.
		Command command = ((CommandUI) access.getCurrentUI().getCommandsUI().get(commands().indexOf(label))).getCommand();
		CountDownLatch done = new CountDownLatch(1);
		// The countdown is queued from inside the handler's own serial call, so it runs after any
		// screens the handler queued, because that queue runs in order.
		access.getDisplay().callSerially(() -> {
			access.commandAction(command, shown);
			access.getDisplay().callSerially(done::countDown);
		});
		// The wait also ends when the MIDlet changes, as after Sair, where the queued countdown
		// may never run.
		await(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
		return access.getCurrent();
	}

	/**
	 * Relies on the first-start layout: text fields at indexes 1 and 3.
	 */
	private static Displayable enviar(String tipo, String codigo) throws InterruptedException {
		Form form = (Form) display().getCurrent();
		((TextField) form.get(1)).setString(tipo);
		((TextField) form.get(3)).setString(codigo);
		return fire("Enviar");
	}

	private static String stored() throws Exception {
		// The store is opened without creating it, so this throws if the MIDlet never made it.
		RecordStore store = RecordStore.openRecordStore("Dados", false);
		try {
			if (store.getNumRecords() == 0)
				return null;
			assertEquals(1, store.getNumRecords());
			// Record 1 holds a single UTF string; type "2" and code "987654321" read back as
			// "2987654321".
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
		} finally {
			store.closeRecordStore();
		}
	}

	private static void assertHome(Displayable shown) {
		// The home screen has exactly these two commands and a single image item whose image
		// loaded.
		assertEquals(Arrays.asList("Sair", "Entrar"), commands());
		assertEquals(1, ((Form) shown).size());
		assertNotNull(((ImageItem) ((Form) shown).get(0)).getImage());
	}

	private static void assertAlert(String text, Displayable shown) {
		assertEquals("ERRO", shown.getTitle());
		assertEquals(text, ((Alert) shown).getString());
	}

	@Test
	public void firstStartAsksForTypeAndCode() throws Exception {
		Form form = start();
		assertEquals("FAMILYCARD", form.getTitle());
		assertEquals(4, form.size());
		assertEquals("Digite:\n0-Associado\n1-Emissor\n2-Lojista", ((StringItem) form.get(0)).getText());
		assertEquals("Cód/Cel/CPF", ((StringItem) form.get(2)).getText());
		assertEquals(TextField.NUMERIC, ((TextField) form.get(1)).getConstraints());
		assertEquals(TextField.NUMERIC, ((TextField) form.get(3)).getConstraints());
		assertEquals(Arrays.asList("Sair", "Enviar"), commands());
	}

	@Test
	public void enviarStoresTypeAndCodeThenShowsHome() throws Exception {
		start();
		assertHome(enviar("2", "987654321"));
		assertEquals("2987654321", stored());
	}

	@Test
	public void enviarWithMissingOrWrongDataAlertsAndStoresNothing() throws Exception {
		Form form = start();
		assertAlert("Faltam dados Cadastrais.", enviar("", "456"));
		// OK on the alert returns the very same form instance, not a rebuilt one.
		assertSame(form, fire("OK"));
		assertAlert("Faltam dados Cadastrais.", enviar("2", "45"));
		assertSame(form, fire("OK"));
		assertAlert("Opção Inexistente.", enviar("3", "456"));
		assertSame(form, fire("OK"));
		// None of the three rejected attempts wrote a record.
		assertNull(stored());
	}

	@Test
	public void laterStartGoesStraightHome() throws Exception {
		start();
		enviar("2", "987654321");
		// A second launch in the same test reads the stored record and skips the form.
		assertHome(start());
	}

	@Test
	public void entrarOpensPortalForStoredClient() throws Exception {
		start();
		enviar("2", "987654321");
		messages.clear();
		fire("Entrar");
		await(() -> !messages.isEmpty());
		String text = messages.get(0);
		// The message text carries a prefix before the address, so the comparison starts at its
		// first "http".
		assertEquals("http://www.portal.example/w/?g=2987654321", text.substring(text.indexOf("http")));
	}

	@Test
	public void sairEndsMidletAndKeepsRecord() throws Exception {
		start();
		enviar("2", "987654321");
		fire("Sair");
		// The MIDlet is no longer current, yet its record survives in the file store.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FamilyCard);
		assertEquals("2987654321", stored());
	}
}
