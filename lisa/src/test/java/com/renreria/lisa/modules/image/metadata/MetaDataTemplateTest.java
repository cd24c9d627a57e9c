/*
 * Takes the built-in Patient Info template and pushes an image carrying its stack to the template
 * module as a sink, under the name Mine. The one dialog raised is answered Yes. The test then
 * empties the module's in-memory template map through reflection and reloads it with
 * clusterPropertiesAvailable. This shows that Mine was stored, not just cached.
 */
package com.renreria.lisa.modules.image.metadata;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

/** Push to "MetaDataTemplate": an image's demographic overlay is saved under a name and read back. */
public class MetaDataTemplateTest {

    @Test
    public void savesAnOverlayAsTemplateAndReadsItBack() throws Exception {
        LisaTestSupport.startProgram();
        MetaDataTemplateModule templates = LisaTestSupport.module("metadatatemplate");
        // the built-in overlay of DefaultMetaDataTreatmentModule
        MetaDataTemplate patientInfo = templates.getMetaDataTemplate("Patient Info");
        assertEquals("Patient Info", patientInfo.getLocalizedLabel());
        // Three annotations, which the reloaded Mine must also hold.
        assertEquals(3, patientInfo.getMetaDataStack().size());

        ImageWrapper image = LisaTestSupport.image(20, 20);
        // The image carries the Patient Info stack itself, so Mine should be saved with the same
        // three annotations.
        image.setMetaDataStack(patientInfo.getMetaDataStack());
        // Transfer and then post-processing, in that order, make up one push to the sink with
        // selector Mine.
        LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            templates.transferringImagesToSink(templates, "Mine", Arrays.asList(new MediaSourceWrapper(image, "test")));
            templates.postTransferToSinkProcessing(templates, "Mine");
        } }, null, "Yes");
        assertTrue(Arrays.asList(templates.getUserDefinedMetaDataTemplateNames()).contains("Mine"));

        // forget the templates and read them from the database again, as at the next start
        Field f = MetaDataTemplateModule.class.getDeclaredField("metaDataTemplates");
        // The field is private, so access must be opened before get can read it.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(templates)).clear();
        // Rebuilds the templates from storage, as at the next start; Mine can only come back from
        // what was saved.
        templates.clusterPropertiesAvailable();
        MetaDataStack mine = templates.getMetaDataTemplate("Mine").getMetaDataStack();
        assertEquals(3, mine.size());
        // The first operator must still place the full patient name at the upper right after the
        // round trip.
        MetaDataAnnotation first = (MetaDataAnnotation) mine.getOperator(0);
        assertEquals("patient.name.full", first.getMetaDataKey());
        assertEquals("upper.right", first.getLocation());
    }
}
