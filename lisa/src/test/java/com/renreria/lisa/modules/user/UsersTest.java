/*
 * Runs one program and logs users in and out through the menus, keeping the user service in a
 * static field. JUnit runs the tests in name order, and each test builds on the one before: b_
 * creates the user nina with password pw1, c_ logs in as nina and changes her password to pw2, and
 * d_ starts with nina still logged in, then logs back in as admin. login(user) builds a dialog
 * filler that only picks the user in the login dialog's combo box, and changePassword drives File
 * > Change password with the three fields and returns the messages shown. Audit text is checked
 * both in the log file and in the traceability viewer.
 */
package com.renreria.lisa.modules.user;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.user.editor.ChangePasswordPanel;
import com.renreria.lisa.modules.user.editor.UserGuiPanel;
import com.renreria.lisa.modules.user.gui.LoginPanel;
import com.renreria.lisa.modules.user.hippa.HippaGuiPanel;

/**
 * Login at start, Edit > Users, File > Switch user, File > Change password and the traceability
 * log (Edit, printed to PDF), in one program run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsersTest {

    /**
     * Shared by all tests and used to read users, the current login and passwords straight from
     * the service.
     */
    static UserService users;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
        users = LisaTestSupport.module("user");
        patient("Rex", "Barkley"); // with its owner: no demo database offered at the next login
    }

    /**
     * Fills the first LoginPanel found in the login dialog; only the user is chosen, and no
     * password is entered.
     */
    static Fill login(final String user) {
        return new Fill() { public void in(JDialog d) {
            all(d, LoginPanel.class).get(0).userComboBox.setSelectedItem(user);
        } };
    }

    /** The last user (admin by default) is logged in at start, and the login is audited. */
    @Test
    public void a_loginAtStart() throws Exception {
        assertEquals("admin", users.getCurrentUsername());
        assertTrue(users.isAdminLoggedIn());
        // Reads the first entry that listFiles returns from the "Log Files" folder; the start-up
        // login line must be in it. The patient part is empty because no patient is current.
        File[] logs = new File(LisaTestSupport.workingFolder(), "Log Files").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("User - admin: Patient - : Status - User Login."));
    }

    /** Edit > Users: a new user needs a full name, then is saved and gets a password. */
    @Test
    public void b_editUsers() throws Exception {
        onEdt(menu("edit", "edituser"));
        final UserGuiPanel p = window(UserGuiPanel.class, null);
        // The new record gets a login but no full name, so the Update below must be refused.
        onEdt(new Act() { public void run() { p.newButton.doClick(); p.userLoginTextField.setText("nina"); } });
        List<String> msg = dialogs(new Act() { public void run() { p.updateButton.doClick(); } }, null, "OK");
        assertEquals(Arrays.asList("Please correct the marked fields."), msg);
        // The refused save created no user.
        assertNull(users.getUser("nina"));

        onEdt(new Act() { public void run() { p.fullNameTextField.setText("Nina Vet"); p.updateButton.doClick(); } });
        assertEquals("Nina Vet", users.getUser("nina").getFullName());
        // A user made from this editor is not an administrator.
        assertFalse(users.getUser("nina").isAdminFlag());

        final Long id = users.getUser("nina").getId();
        onEdt(new Act() { public void run() {
            // The selector items are UserListDTOs; nina is selected by id, not by position.
            for (int i = 0; i < p.selectorComboBox.getItemCount(); i++) {
                if (id.equals(((com.renreria.lisa.modules.data.user.UserListDTO) p.selectorComboBox.getItemAt(i)).getId())) p.selectorComboBox.setSelectedIndex(i);
            }
        } });
        // The password dialog's first text field gets pw1, and the service then returns it as the
        // stored password.
        dialogs(new Act() { public void run() { p.passwordButton.doClick(); } }, new Fill() {
            public void in(JDialog d) { all(d, JTextField.class).get(0).setText("pw1"); } }, "OK");
        assertEquals("pw1", users.getUser("nina").getPassword());

        // The admin's own record, whose login cannot be edited, is saved as well.
        final Long admin = users.getUser("admin").getId();
        onEdt(new Act() { public void run() {
            for (int i = 0; i < p.selectorComboBox.getItemCount(); i++) {
                if (admin.equals(((com.renreria.lisa.modules.data.user.UserListDTO) p.selectorComboBox.getItemAt(i)).getId())) p.selectorComboBox.setSelectedIndex(i);
            }
            p.fullNameTextField.setText("Clinic Admin");
        } });
        // Saving the admin's record shows no message at all.
        assertEquals(Arrays.asList(), dialogs(press(p.updateButton)));
        assertEquals("Clinic Admin", users.getUser("admin").getFullName());
        // The login stays "admin" after the full-name change.
        assertEquals("admin", users.getUser("admin").getUsername());
        onEdt(new Act() { public void run() { p.closeButton.doClick(); } });
    }

    /** File > Switch user, then File > Change password checks the current password and the verification. */
    @Test
    public void c_switchUserAndChangePassword() throws Exception {
        // Logging out opens the login dialog, where nina is picked and Login pressed.
        dialogs(menu("file", "logout"), login("nina"), "Login");
        assertEquals("nina", users.getCurrentUsername());

        // A wrong current password and a mismatched verification each give one message and leave
        // pw1 in place.
        assertEquals(Arrays.asList("The current password is not correct."), changePassword("bad", "pw2", "pw2"));
        assertEquals(Arrays.asList("The new password and its verification do not match."), changePassword("pw1", "pw2", "pw3"));
        assertEquals("pw1", users.getUser("nina").getPassword());
        assertEquals(Arrays.asList("The password was changed."), changePassword("pw1", "pw2", "pw2"));
        assertEquals("pw2", users.getUser("nina").getPassword());
    }

    /**
     * The filler fills the change-password dialog and presses OK; the result message is then
     * closed with OK, and the messages are returned for the asserts.
     */
    static List<String> changePassword(final String current, final String next, final String verify) throws Exception {
        return dialogs(menu("file", "changepassword"), new Fill() {
            public void in(JDialog d) {
                ChangePasswordPanel c = all(d, ChangePasswordPanel.class).get(0);
                c.currentPasswordField.setText(current);
                c.newPasswordField.setText(next);
                c.verifyPasswordField.setText(verify);
            } }, "OK", null, "OK");
    }

    /** Edit > Traceability log is for administrators; it lists the logins and prints them to a PDF. */
    @Test
    public void d_traceabilityLogToPdf() throws Exception {
        // nina is still logged in from c_, so the viewer is refused.
        assertEquals(Arrays.asList("Only an administrator can view the traceability log."),
                dialogs(menu("edit", "hippagui"), null, "OK"));
        dialogs(menu("file", "logout"), login("admin"), "Login");
        assertTrue(users.isAdminLoggedIn());

        onEdt(menu("edit", "hippagui"));
        final HippaGuiPanel h = window(HippaGuiPanel.class, null);
        // The viewer lists all reports; its text must contain nina's login and logout from the
        // previous tests.
        onEdt(new Act() { public void run() { h.jButtonViewAllReports.doClick(); } });
        String text = h.jTextPaneTextArea.getText();
        assertTrue(text, text.contains("nina") && text.contains("User Login.") && text.contains("User Logout."));

        File pdf = new File(LisaTestSupport.workingFolder(), "trace.pdf");
        // Print asks for a file, then reports that Acrobat Reader was not found; the PDF is still
        // written, as its first four bytes show.
        List<String> msg = dialogs(new Act() { public void run() { h.jButtonPrint.doClick(); } }, file(pdf), null, null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("Acrobat Reader was not found"));
        byte[] b = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(b, 0, 4));
    }
}
