package com.renreria.lisa.modules.i18n;

import static org.junit.Assert.*;

import javax.swing.JLabel;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.GuiTestKit;
import com.renreria.lisa.modules.properties.PropertiesService;

public class LanguageTest {

    @Test
    public void toolsLanguageSavesTheChoiceForTheNextStart() throws Exception {
        LisaTestSupport.start(GuiTestKit.BASE);
        I18NService i18n = LisaTestSupport.module("i18n");
        assertEquals(6, i18n.getSupportedLocals().size());

        GuiTestKit.click(GuiTestKit.item("tools", "languageSelection"));
        I18NGuiFrame frame = GuiTestKit.window(I18NGuiFrame.class, 5000);
        assertEquals("Language", frame.getTitle());
        for (JLabel l : new JLabel[] {frame.englishLabel, frame.spanishLabel, frame.italianLabel,
                frame.chineseLabel, frame.germanLabel, frame.russianLabel}) {
            assertNotNull(l.getText(), l.getIcon());
        }

        GuiTestKit.click(frame.spanishButton);
        // OK tells that the language changes at the next start.
        Thread answer = GuiTestKit.answer("OK");
        GuiTestKit.click(frame.okButton);
        answer.join();
        assertFalse(frame.isVisible());

        PropertiesService props = LisaTestSupport.module("properties");
        Module module = (Module) i18n;
        assertEquals("es", props.getProperty(module, "defaultlocale.language"));
        assertEquals("ES", props.getProperty(module, "defaultlocale.country"));
    }
}
