/*
 * Sends images through the email module to a small SMTP server on a loopback port; the account is
 * written to lisa.props before startup. The transfer runs on its own thread while the test thread
 * waits for the EmailEditPanel window it opens, then fills it or cancels it. Each test joins the
 * push thread for up to 30 seconds before checking results. The first test builds a facility,
 * provider, owner, patient, study and one stored series, so the form names the zip after the
 * patient and mentions the owner. The second stores 26 images and checks that Cancel deletes the
 * zip from the temp folder.
 */
package com.renreria.lisa.modules.image.pushpull.email;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

/** Push to "Email" with an SMTP account set: the zip of the images goes to an SMTP listener on loopback. */
public class EmailTest {

    /** A minimal SMTP server: accepts one message and keeps what the client sent. */
    static class Smtp extends Thread {
        /**
         * Bound to port 0 in the constructor so the system picks the port; start reads it back for
         * the account settings.
         */
        final ServerSocket server;
        /**
         * Every line read from the client, each ended with a newline, body lines included; appends
         * are synchronized on the builder itself.
         */
        final StringBuilder received = new StringBuilder();

        /**
         * Binds, marks the thread as a daemon so it cannot keep the JVM running, and starts it, so
         * the socket is bound before the constructor returns.
         */
        Smtp() throws Exception {
            server = new ServerSocket(0);
            setDaemon(true);
            start();
        }

        public void run() {
            // Accepts a single connection only; the socket closes when run returns.
            try (Socket s = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so every byte of the mail is kept as
                // text.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The 220 greeting must come first, since an SMTP client waits for it before
                // sending commands.
                out.print("220 localhost\r\n");
                out.flush();
                String line;
                // True between DATA and the line holding a single dot; body lines in that span get
                // no reply.
                boolean data = false;
                while ((line = in.readLine()) != null) {
                    synchronized (received) {
                        received.append(line).append('\n');
                    }
                    if (data) {
                        // A line of just "." ends the message body in SMTP and is answered 250.
                        if (line.equals(".")) {
                            data = false;
                            out.print("250 queued\r\n");
                            out.flush();
                        }
                    } else if (line.toUpperCase().startsWith("DATA")) {
                        data = true;
                        out.print("354 go on\r\n");
                        out.flush();
                    } else if (line.toUpperCase().startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        // QUIT gets 221 and ends the session, which closes the socket.
                        return;
                    } else {
                        out.print("250 ok\r\n");
                        out.flush();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    static Smtp smtp;

    @BeforeClass
    public static void start() throws Exception {
        smtp = new Smtp();
        // the account as Preferences > Email stores it (lisa.props, keys "email.<key>")
        try (FileWriter w = new FileWriter(new File(LisaTestSupport.workingFolder(), "lisa.props"))) {
            w.write("email.smtp.account.email=clinic@localhost\nemail.smtp.account.host=127.0.0.1\n"
                    + "email.smtp.account.port=" + smtp.server.getLocalPort() + "\nemail.smtp.account.ssl=false\n"
                    + "email.smtp.account.valid=true\n");
        }
        // Started after lisa.props is written, so the account is there at startup.
        LisaTestSupport.startProgram();
    }

    @Test
    public void sendsTheImagesAsAZipThroughTheSmtpAccount() throws Exception {
        // a patient with an owner, a study at a facility and one stored image
        FacilityDAO facilities = LisaTestSupport.module("facilitydao");
        PatientDAO patients = LisaTestSupport.module("patientdao");
        StudyDAO studies = LisaTestSupport.module("studydao");
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        // Each entity is created, then updated, and its id feeds the next create: patient takes
        // the owner and provider ids, study the patient and facility ids, series the study id.
        FacilityEntity facility = facilities.createFacility();
        facility.setFacilityName("Clinic");
        facilities.updateFacility(facility);
        ProviderEntity provider = facilities.createProvider();
        facilities.updateProvider(provider);
        OwnerEntity owner = patients.createOwner();
        owner.setOwnerFirstName("Ann");
        owner.setOwnerLastName("Lee");
        patients.updateOwner(owner);
        PatientEntity patient = patients.createPatient(owner.getId(), provider.getId());
        patient.setPatientFirstName("Rex");
        // With an empty middle name, the attachment is named RexLee.zip, as asserted below.
        patient.setPatientMiddleName("");
        patient.setPatientLastName("Lee");
        patients.updatePatient(patient);
        StudyEntity study = studies.createStudy(patient.getId(), facility.getId());
        studies.updateStudy(study);
        SingleImageSeriesEntity s = series.createSingleImageSeries(study.getId());
        ImageWrapper image = LisaTestSupport.image(40, 30);
        // The image is stored in the series before updateSeries saves it, and setSeriesId links
        // the wrapper back to that series.
        series.encodeMediaItem(s, image);
        series.updateSeries(s);
        image.setSeriesId(s.getId());

        final Email email = LisaTestSupport.module("email");
        final MediaSourceWrapper msw = new MediaSourceWrapper(image, "test");
        Thread push = new Thread() {
            public void run() {
                try {
                    email.transferringImagesToSink(email, null, Arrays.asList(msw));
                } catch (Exception e) {
                    // Errors are only printed, so a failed push shows up as a missing form or a
                    // missing message.
                    e.printStackTrace();
                }
            }
        };
        push.start();
        final EmailEditPanel form = LisaTestSupport.window(EmailEditPanel.class, null);
        // The zip is named after the patient's first and last names.
        assertEquals("RexLee.zip", form.attachmentLabel.getText());
        assertTrue(form.messageText.getText(), form.messageText.getText().contains("Owner: Ann"));
        // The fields are filled and Send is clicked inside dialogs; the one dialog is answered OK,
        // and its message is returned.
        List<String> messages = LisaTestSupport.dialogs(new LisaTestSupport.Act() {
            public void run() {
                form.toTextField.setText("vet@localhost");
                form.subjectTextField.setText("Images of Rex");
                form.sendButton.doClick();
            }
        }, null, "OK");
        // The push thread finishes its SMTP exchange before the recorded lines are read.
        push.join(30000);
        assertEquals(Arrays.asList("The e-mail was sent."), messages);
        String mail = smtp.received.toString();
        // The address typed in the form must appear as the SMTP recipient.
        assertTrue(mail, mail.contains("RCPT TO:<vet@localhost>"));
        assertTrue(mail, mail.contains("Subject: Images of Rex"));
        // The attachment's filename header must carry the zip name shown on the form.
        assertTrue(mail, mail.contains("filename=RexLee.zip"));
    }

    /** More than 25 images: the form lists every image, and Cancel takes the zip out of the temp folder. */
    @Test
    public void manyImagesOpenTheFormAndCancelRemovesTheZip() throws Exception {
        FacilityDAO facilities = LisaTestSupport.module("facilitydao");
        StudyDAO studies = LisaTestSupport.module("studydao");
        SeriesDAO series = LisaTestSupport.module("seriesdao");
        FacilityEntity facility = facilities.createFacility();
        facility.setFacilityName("Clinic");
        facilities.updateFacility(facility);
        // patient returns an id here, passed as the patient id of the study.
        StudyEntity study = studies.createStudy(LisaTestSupport.patient("Max", "Roe"), facility.getId());
        studies.updateStudy(study);
        final List<MediaSourceWrapper> images = new ArrayList<MediaSourceWrapper>();
        // 26 images, one more than the 25 in the test's description.
        for (int i = 0; i < 26; i++) {
            SingleImageSeriesEntity s = series.createSingleImageSeries(study.getId());
            ImageWrapper image = LisaTestSupport.image(20, 10);
            series.encodeMediaItem(s, image);
            series.updateSeries(s);
            image.setSeriesId(s.getId());
            images.add(new MediaSourceWrapper(image, "test"));
        }

        final Email email = LisaTestSupport.module("email");
        Thread push = new Thread() {
            public void run() {
                try {
                    email.transferringImagesToSink(email, null, images);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        push.start();
        final EmailEditPanel form = LisaTestSupport.window(EmailEditPanel.class, null);
        assertNotNull("no e-mail form", form);
        // The message must list the last image, Image 26, too.
        assertTrue(form.messageText.getText(), form.messageText.getText().contains("Image 26:"));
        // The zip sits in the working folder's temp folder under the name shown on the label.
        File zip = new File(LisaTestSupport.workingFolder(), "temp/" + form.attachmentLabel.getText());
        assertTrue(zip.getPath(), zip.exists());
        LisaTestSupport.click(form.cancelButton);
        push.join(30000);
        // Checked after the join, so the push thread has finished handling Cancel.
        assertFalse(zip.getPath(), zip.exists());
    }
}
