package com.renreria.lisa.modules.image.pushpull.dicomsend;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

/**
 * Sends images to a DICOM storage peer (C-STORE). Each image is written as a DICOM file the way
 * the DICOM export writes it (DicomCodec), and the files go out in one association through the
 * DICOM toolkit's store client, storescu (dcmtk), run from the path.
 */
public class DicomSendImpl {

    private String calledAET = "ANY-SCP";
    private String remoteHost = "localhost";
    private int remotePort = 104;
    private String calling = "DCMSND";
    private int acceptTimeout = 0;

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setCalling(String calling) {
        this.calling = calling;
    }

    /** storescu asks for no storage commitment; the value is ignored. */
    public void setStorageCommitment(boolean storageCommitment) {
    }

    /** storescu packs command and data set as it sees fit; the value is ignored. */
    public void setPackPDV(boolean packPDV) {
    }

    /** storescu uses TCP_NODELAY by default; the value is ignored. */
    public void setTcpNoDelay(boolean tcpNoDelay) {
    }

    /** Milliseconds to wait for the peer's association answer; 0 keeps the toolkit's default. */
    public void setAcceptTimeout(int acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    /**
     * Writes every image of the list to a DICOM file and sends them all.
     *
     * @return true when the peer stored every image
     */
    public boolean sendImages(List<MediaSourceWrapper> images) {
        List<File> files = new ArrayList<File>();
        try {
            for (MediaSourceWrapper msw : images) {
                MediaItem mi = msw.getMedia();
                if (!(mi instanceof ImageWrapper)) {
                    continue;
                }
                ImageWrapper iw = (ImageWrapper) mi;
                DicomObject dcmObject = new BasicDicomObject();
                DicomCodec.copyMetaData(iw, dcmObject);
                BufferedImage src = iw.getFinalImage().createInstance().getAsBufferedImage();
                DicomCodec.setImageAttributes(src, dcmObject);
                DicomCodec.setApplicationAttributes(dcmObject);
                File f = File.createTempFile("dcmsnd", ".dcm");
                files.add(f);
                DicomCodec.sendToFile(dcmObject, src, f);
            }
            if (files.isEmpty()) {
                return false;
            }

            List<String> cmd = new ArrayList<String>();
            cmd.add("storescu");
            cmd.add("-aet");
            cmd.add(calling);
            cmd.add("-aec");
            cmd.add(calledAET);
            if (acceptTimeout > 0) {
                cmd.add("-ta");
                cmd.add("" + Math.max(1, acceptTimeout / 1000));
            }
            cmd.add(remoteHost);
            cmd.add("" + remotePort);
            for (File f : files) {
                cmd.add(f.getPath());
            }
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            Process p = builder.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder out = new StringBuilder();
            Thread reader = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the process output ended or was closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                Application.getUtilities().getLogManager().info("storescu did not finish within 60 seconds");
                return false;
            }
            reader.join();
            in.close();
            int rc = p.exitValue();
            if (rc != 0) {
                Application.getUtilities().getLogManager().info("storescu failed (" + rc + "): " + out);
            }
            return rc == 0;
        } catch (Exception e) {
            Application.getUtilities().getLogManager().warning("DICOM send failed: " + e.getMessage(), e);
            return false;
        } finally {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
