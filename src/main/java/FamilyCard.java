/*
 * A MIDlet that on its first run asks for a client-type digit and a numeric code, saves them as
 * one UTF string in the "Dados" record store, and then swaps the form to a logo with an Entrar
 * command. Later runs find a record and go straight to that screen. Entrar reads the saved string
 * back and opens a web address built from it through platformRequest. The form, the commands and
 * the record store opened in startApp are shared by all steps.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FamilyCard extends MIDlet implements CommandListener {

/**
 * 
 * Cliente = 0 Associado Cliente = 1 Emissor Cliente = 2 Lojista
 */

	private Display display;


	private Form frMain = new Form("FAMILYCARD");

	private Command cmSair = new Command("Sair", Command.SCREEN, 1);

	/**
	 * Stays null until aposPrimeiraExecucao runs, so commandAction's identity check cannot match
	 * it before then.
	 */
	private Command cmEntrar;

	private Command cmEnviar;

	private TextField tfCliente;

	private TextField tfCodigo;

	private RecordStore rsRecord;

	public FamilyCard() {
		frMain.addCommand(cmSair);
		frMain.setCommandListener(this);
		this.display = null;
	}

	private void primeiraExecucao() {

		StringItem sTipoCliente = new StringItem(null,
				"Digite:\n0-Associado\n1-Emissor\n2-Lojista");
		// Limit of one character means a single digit; NUMERIC still allows 3 to 9, so
		// commandAction checks for 0, 1 or 2.
		this.tfCliente = new TextField(null, null, 1,
				TextField.NUMERIC);

		StringItem sCodigo = new StringItem(null, "Cód/Cel/CPF");
		this.tfCodigo = new TextField(null, null, 14,
				TextField.NUMERIC);

		this.frMain.append(sTipoCliente);
		this.frMain.append(this.tfCliente);
		this.frMain.append(sCodigo);
		this.frMain.append(this.tfCodigo);

		this.cmEnviar = new Command("Enviar", Command.OK, 1);
		this.frMain.addCommand(this.cmEnviar);
	}

	/**
	 * Must run before aposPrimeiraExecucao so the form ends up holding only the logo, not the
	 * entry fields.
	 */
	private void terminaPrimeiraExecucao() {
		this.frMain.deleteAll();
		this.frMain.removeCommand(this.cmEnviar);
	}

	private void aposPrimeiraExecucao() {

		this.cmEntrar = new Command("Entrar", Command.OK, 1);
		this.frMain.addCommand(this.cmEntrar);

		try {
			ImageItem image = new ImageItem("", Image
					.createImage("/familycard.png"), ImageItem.LAYOUT_CENTER,
					"Image");
			this.frMain.append(image);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void abreBrowser() {
		try {
			// Reads record ID 1, the first ID given in a new store, which is the record
			// cadastrarDados added.
			byte[] b = this.rsRecord.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);

			// readUTF undoes the writeUTF in cadastrarDados, so type 1 with code 123456 gives
			// g=1123456.
			String url = "http://www.portal.example/w/?g="
					+ dis.readUTF();

			dis.close();
			bais.close();
			this.platformRequest(url);
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void cadastrarDados() {
		try {
			// The type digit always comes first: "2" and "98765" become "298765".
			String dados = this.tfCliente.getString()
					+ this.tfCodigo.getString();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(dados);
			dos.flush();
			byte[] b = baos.toByteArray();
			this.rsRecord.addRecord(b, 0, b.length);
			dos.close();
			baos.close();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void startApp() {

		// startApp can be called again after a pause; this guard builds the form and opens the
		// store only once.
		if (this.display == null) {
			this.display = Display.getDisplay(this);

			try {
				this.rsRecord = RecordStore.openRecordStore("Dados", true);

				// An empty store means no registration yet, so the entry fields are shown instead
				// of the logo.
				if (this.rsRecord.getNumRecords() < 1)
					this.primeiraExecucao();
				else
					this.aposPrimeiraExecucao();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			this.display.setCurrent(this.frMain);
			System.gc();
		}

	}

	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {

		if (command == this.cmSair) {
			try {
				// Exceptions on close are dropped so the exit still proceeds.
				this.rsRecord.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			this.destroyApp(true);
		} else if (command == this.cmEntrar) {
			this.abreBrowser();
		} else if (command == this.cmEnviar) {

			// Requires the type digit and at least three code digits.
			if (this.tfCliente.size() > 0 && this.tfCodigo.size() > 2) {
				if (this.tfCliente.getString().charAt(0) != '0'
						&& this.tfCliente.getString().charAt(0) != '1'
						&& this.tfCliente.getString().charAt(0) != '2') {
					// The alert shows briefly and then returns to frMain with the fields kept.
					this.display.setCurrent(new Alert("ERRO", "Opção Inexistente.", null, null), this.frMain);
				} else {
					this.cadastrarDados();
					this.terminaPrimeiraExecucao();
					// After saving, the form matches what later runs show from startApp.
					this.aposPrimeiraExecucao();
					System.gc();
				}
			} else {
				this.display.setCurrent(new Alert("ERRO",
						"Faltam dados Cadastrais.", null, null), this.frMain);
			}
		}
	}
}
