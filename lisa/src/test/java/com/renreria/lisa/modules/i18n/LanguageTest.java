/*
 * Checks Tools > Language. Choosing a language and pressing OK stores its language and country
 * codes as properties of the i18n module. Closing the frame, by its Close button or by a
 * window-closing event, must leave the held choice unchanged. The stored codes are read through
 * the properties module, and the module's current language is read from its currentLanguage field.
 */
package com.renreria.lisa.modules.i18n;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;

import javax.swing.JLabel;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.properties.PropertiesService;

public class LanguageTest {

    @Test
    public void toolsLanguageSavesTheChoiceForTheNextStart() throws Exception {
        startProgram();
        I18NService i18n = LisaTestSupport.module("i18n");
        // Six locales, one for each language label checked below.
        assertEquals(6, i18n.getSupportedLocals().size());

        click(item("tools", "languageSelection"));
        I18NGuiFrame frame = window(I18NGuiFrame.class, null);
        assertEquals("Language", frame.getTitle());
        for (JLabel l : new JLabel[] {frame.englishLabel, frame.spanishLabel, frame.italianLabel,
                frame.chineseLabel, frame.germanLabel, frame.russianLabel}) {
            // The label's text is the failure message, so an assertion names the language whose
            // icon is missing.
            assertNotNull(l.getText(), l.getIcon());
        }

        click(frame.spanishButton);
        // OK tells that the language changes at the next start.
        dialogs(press(frame.okButton), null, "OK");
        assertFalse(frame.isVisible());

        PropertiesService props = LisaTestSupport.module("properties");
        Module module = (Module) i18n;
        assertEquals("es", props.getProperty(module, "defaultlocale.language"));
        assertEquals("ES", props.getProperty(module, "defaultlocale.country"));

        // Close, or the title bar's close, drops a new choice; the saved one is written at exit.
        click(item("tools", "languageSelection"));
        frame = window(I18NGuiFrame.class, null);
        click(frame.germanButton);
        click(frame.closeButton);
        // German was picked, but Close dropped it, so the module still holds es.
        assertEquals("es", field(i18n, "currentLanguage"));
        click(item("tools", "languageSelection"));
        final I18NGuiFrame again = window(I18NGuiFrame.class, null);
        click(again.germanButton);
        // Dispatched on the event thread as the same event the title bar close sends.
        onEdt(new Act() { public void run() { again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)); } });
        assertEquals("es", field(i18n, "currentLanguage"));
        // destroy keeps the saved es, so neither abandoned German choice reached the properties.
        module.destroy();
        assertEquals("es", props.getProperty(module, "defaultlocale.language"));
    }
}
