package com.renreria.lisa.modules.license;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.about.AboutFrame;
import com.renreria.lisa.modules.user.gui.LoginPanel;

/**
 * The 30-day trial at login, the registration dialog turning codes down, Help > About and the
 * online help, in one program run. Nothing here registers the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseTest {

    static LicenseModule license;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
        license = LisaTestSupport.module("license2");
        patient("Rex", "Barkley"); // with its owner: no demo database offered at the next login
    }

    /** The first login starts the trial: four trial files and the trial window with 30 days left. */
    @Test
    public void a_trialStartsAtFirstLogin() throws Exception {
        for (int i = 2; i <= 8; i += 2) assertTrue(new File(LisaTestSupport.workingFolder(), "modules/winDriver" + i + ".ini").isFile());
        LicenseTrialFrame f = window(LicenseTrialFrame.class, "License Registration");
        assertEquals("The software is running in 30 day trial mode. You have 30  days remaining.", f.messageLabel.getText());
        assertEquals("ThirtyPass", license.isSoftwareValid());
        click(f.trialButton);
        assertFalse(f.isShowing());
    }

    /** Help > License registration asks for a serial number first and turns a wrong activation code down. */
    @Test
    public void b_registrationTurnsWrongCodesDown() throws Exception {
        onEdt(menu("help", "license registration"));
        final LicenseModuleFrame f = window(LicenseModuleFrame.class, "License Registration");
        assertEquals(Arrays.asList("Please enter the serial number."), dialogs(press(f.generateReportNumberButton), null, "OK"));
        onEdt(new Act() { public void run() { f.activationCodeText.setText("short"); } });
        assertEquals(Arrays.asList("Please enter a valid activation code."), dialogs(press(f.checkActivationCodeButton), null, "OK"));
        onEdt(new Act() { public void run() {
            f.cdSerialNumberText.setText("1234567890123456"); f.reportNumberText.setText("42");
            f.activationCodeText.setText("ABCDEFGHIJKLMNOPQRSTUVWX"); } });
        List<String> msg = dialogs(press(f.checkActivationCodeButton), null, "OK");
        assertFalse(msg.toString(), msg.contains("Registration successful. Thank you."));
        assertEquals("ThirtyPass", license.isSoftwareValid());
        click(f.closeButton);
    }

    /** A trial begun more than 30 days ago has expired, and the next login says so. */
    @Test
    public void c_trialExpiresAfter30Days() throws Exception {
        String start = new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        String enc = new StringEncrypter("ENCRYPTION_PASSPHRASE").encrypt(start);
        int n = enc.length() / 4;
        for (int i = 1; i <= 4; i++) {
            try (FileWriter w = new FileWriter(new File(LisaTestSupport.workingFolder(), "modules/winDriver" + (2 * i) + ".ini"))) {
                w.write(enc.substring((i - 1) * n, i * n));
            }
        }
        assertEquals("ThirtyExpired", license.isSoftwareValid());
        dialogs(menu("file", "logout"), new Fill() { public void in(JDialog d) {
            all(d, LoginPanel.class).get(0).userComboBox.setSelectedItem("admin"); } }, "Login");
        LicenseTrialFrame f = window(LicenseTrialFrame.class, "License Registration");
        assertEquals("The 30 day trial period has expired. Please register the software.", f.messageLabel.getText());
        click(f.trialButton);
    }

    /** Help > About shows version and build; the online help falls back to showing its address. */
    @Test
    public void d_aboutAndOnlineHelp() throws Exception {
        onEdt(menu("help", "about"));
        AboutFrame a = window(AboutFrame.class, null);
        assertTrue(a.VersionLabel.getText(), a.VersionLabel.getText().startsWith("Version 3.5.0"));
        assertEquals("( Build 3850 )", a.BuildLabel.getText());
        click(a.OKButton);

        List<String> msg = dialogs(menu("help", "onlinehelp"), null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("Please open this web page manually: http://www.vendor.example<"));
        msg = dialogs(menu("help", "support"), null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("http://www.vendor.example/support"));
        msg = dialogs(menu("help", "manual"), null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("Adobe Acrobat Reader was not found."));
    }

    /** Tools > ProImage import stays closed to a program in its trial: the dialog says so and OK is off. */
    @Test
    public void e_proImageImportNeedsFullLicence() throws Exception {
        onEdt(menu("tools", "AccessDB"));
        com.renreria.lisa.modules.access.AccessDBFrame f = window(com.renreria.lisa.modules.access.AccessDBFrame.class, "ProImage Import");
        assertTrue(f.proimageMessage.getText(), f.proimageMessage.getText().contains("needs a fully licensed copy"));
        assertFalse(f.OKButton.isEnabled());
        click(f.CancelButton);
    }
}
