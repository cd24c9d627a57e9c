package com.renreria.lisa.modules.gui.icons;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.icongenerator.IconGenerator;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon Provider for PNG Icons. This class loads
 * PNGIcons directly from the application's classpath.
 */
public class PNGIconsModule extends Module implements IconGenerator {
	// ********** METHODS **********
	/**
	 * Defines which other modules must be initialized before this module can be
	 * initialized
	 *
	 * @return The list of modules names
	 */
	public List<String> moduleDependencies() {
		// The "icon" module must be initialized first, because initialize fetches it by that name
		// to register these icons.
		return Arrays.asList("icon");
	}

	/**
	 * Initializes the module
	 *
	 * @param config Configuration
	 * @throws ApplicationException
	 */
	public void initialize(Properties config) throws ApplicationException {
		// List of what IconNames will this factory produce
		List<String> iconNameList = new ArrayList();
		// Each name is passed unchanged to getClass().getResource. It is resolved relative to this
		// class's package and must match the file name exactly, including case, as with
		// "CD_48.png" next to "cd_burn_48.png". A name with no matching file is still registered.
		// It fails only when requested, with Error 102.
		iconNameList.add("notepad_48.png");
		iconNameList.add("report_48.png");
		iconNameList.add("CD_48.png");
		iconNameList.add("cd_burn_48.png");
		iconNameList.add("admin_64.png");
		iconNameList.add("admin_add_48.png");
		iconNameList.add("admin_add_64.png");
		iconNameList.add("ambulance_48.png");
		iconNameList.add("amplify_screen_48.png");
		iconNameList.add("histogram_operator.png");
		iconNameList.add("back_48.png");
		iconNameList.add("binoculares_64.png");
		iconNameList.add("binoculares_32.png");
		iconNameList.add("bcg_operator.png");
		iconNameList.add("caution_48.png");
		iconNameList.add("caution_64.png");
		iconNameList.add("contrast_48.png");
		iconNameList.add("crop_operator.png");
		iconNameList.add("default_operator_icon.png");
		iconNameList.add("doctor_add_48.png");
		iconNameList.add("doctor_48.png");
		iconNameList.add("doctor_128.png");
		iconNameList.add("emergency_add_48.png");
		iconNameList.add("eraser_48.png");
		iconNameList.add("focus_correction_48.png");
		iconNameList.add("forward_48.png");
		iconNameList.add("forward_64.png");
		iconNameList.add("four_arrows_48.png");
		iconNameList.add("gamma_operator.png");
		iconNameList.add("house_48.png");
		iconNameList.add("house_64.png");
		iconNameList.add("image_field_48.png");
		iconNameList.add("image_size_48.png");
		iconNameList.add("line_chart_48.png");
		iconNameList.add("mask_add_48.png");
		iconNameList.add("mosaic_48.png");
		iconNameList.add("network_48.png");
		iconNameList.add("network_128.png");
		iconNameList.add("new_mail_128.png");
		iconNameList.add("next_48.png");
		iconNameList.add("odontology_48.png");
		iconNameList.add("palette_48.png");
		iconNameList.add("photo_camera_48.png");
		iconNameList.add("pseudocolor_operator.png");
		iconNameList.add("raster_48.png");
		iconNameList.add("readme.txt");
		iconNameList.add("rewind_48.png");
		iconNameList.add("rewind_64.png");
		iconNameList.add("rotate_48.png");
		iconNameList.add("rotate_90_cc_48.png");
		iconNameList.add("rotate_90_c_48.png");
		iconNameList.add("save_48.png");
		iconNameList.add("save_48__DIR.png");
		iconNameList.add("script_48.png");
		iconNameList.add("stamp_48.png");
		iconNameList.add("stop_48.png");
		iconNameList.add("tool_48.png");
		iconNameList.add("tool_64.png");
		iconNameList.add("threshold_operator.png");
		iconNameList.add("user_add_48.png");
		iconNameList.add("user_add_64.png");
		iconNameList.add("vector_to_raster_48.png");
		iconNameList.add("zoom_48.png");
		iconNameList.add("zoom_plus_48.png");
		iconNameList.add("zoom_minus_48.png");
		iconNameList.add("zoom_box_48.png");
		iconNameList.add("zoom_64.png");
		iconNameList.add("flip_operator.png");
		iconNameList.add("undo_32.png");
		iconNameList.add("redo_32.png");
		iconNameList.add("file_128.png");
		iconNameList.add("file_64.png");
		iconNameList.add("file_48.png");
		iconNameList.add("fix_128.png");
		iconNameList.add("fix_48.png");
		iconNameList.add("fix_64.png");
		iconNameList.add("list_128.png");
		iconNameList.add("list_64.png");
		iconNameList.add("list_48.png");
		iconNameList.add("network_64.png");
		iconNameList.add("invert_operator.png");
		iconNameList.add("add_48.png");
		iconNameList.add("admin_close_48.png");
		iconNameList.add("admin_remove_48.png");
		iconNameList.add("refresh_48.png");
		iconNameList.add("stop_blue_48.png");
		iconNameList.add("tool_add_48.png");
		iconNameList.add("tool_back_48.png");
		iconNameList.add("tool_close_48.png");
		iconNameList.add("tool_next_48.png");
		iconNameList.add("tool_remove_48.png");
		iconNameList.add("TRANSITION_EFFECTS_48.png");
		iconNameList.add("wizard_48.png");
		iconNameList.add("wizard_tool_48.png");
		iconNameList.add("wizard_dcm_48.png");
		iconNameList.add("wlg_operator.png");
		iconNameList.add("tool_add_32.png");
		iconNameList.add("tool_close_32.png");
		iconNameList.add("sharpen_operator.png");
		iconNameList.add("down_48.png");
		iconNameList.add("pencil_48.png");
		iconNameList.add("trash_48.png");
		iconNameList.add("trash_16.png");
		iconNameList.add("up_48.png");
		iconNameList.add("remove_48.png");
		iconNameList.add("remove_16.png");
		iconNameList.add("select_all_48.png");
		iconNameList.add("select_none_48.png");
		iconNameList.add("select_all_32.png");
		iconNameList.add("select_none_32.png");
		iconNameList.add("comment_48.png");
		iconNameList.add("odontology_back_48.png");
		iconNameList.add("odontology_next_48.png");
		iconNameList.add("radiology_48.png");
		iconNameList.add("image_sequence_48.png");
		iconNameList.add("flag_us.png");
		iconNameList.add("flag_es.png");
		iconNameList.add("arrow_bi_48.png");
		iconNameList.add("dicom_send.png");
		iconNameList.add("boolean_field_48.png");
		iconNameList.add("flashlight_48.png");
		iconNameList.add("patient_add.png");
		iconNameList.add("patient_close.png");
		iconNameList.add("noise_48.png");
		iconNameList.add("printer_48.png");
		iconNameList.add("scene_48.png");
		iconNameList.add("info_of_media_48.png");
		iconNameList.add("anonymous_add.png");
		iconNameList.add("triangle_48.png");
		iconNameList.add("sphere_48.png");
		iconNameList.add("square_48.png");
		iconNameList.add("paper_clip_48.png");
		iconNameList.add("paintbrush_48.png");
		iconNameList.add("pointer_48.png");
		iconNameList.add("equalize_48.png");
		iconNameList.add("geometry_48.png");
		iconNameList.add("geometry_config_48.png");
		iconNameList.add("fade_in_48.png");
		iconNameList.add("shuffle_48.png");
		iconNameList.add("wav_48.png");
		iconNameList.add("alpha_48.png");
		iconNameList.add("credits_48.png");
		iconNameList.add("whizz_lines_48.png");
		iconNameList.add("blur_48.png");
		iconNameList.add("loop_48.png");
		iconNameList.add("engineering_48.png");
		iconNameList.add("engineering_128.png");
		iconNameList.add("coral_48.png");
		iconNameList.add("paintbrush_left.png");
		iconNameList.add("paintbrush_right.png");
		iconNameList.add("bright_up_48.png");
		iconNameList.add("bright_down_48.png");
		iconNameList.add("flag_it.png");
		iconNameList.add("flag_zh.png");
		iconNameList.add("EVA_Logo_Black.png");
		iconNameList.add("dog_48.png");
		iconNameList.add("link_128.png");
		iconNameList.add("radiology_128.png");
		iconNameList.add("flag_de.png");
		iconNameList.add("flag_ru.png");
		iconNameList.add("brightness_contrast_48.png");
		iconNameList.add("brightness_contrast_64.png");


		// Register produced icons
		IconGeneratorService iconService = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");
		// The module registered as "icon" must implement IconGeneratorService, or the cast above
		// throws ClassCastException. This module is passed as the generator for every listed name.
		iconService.registerIconGenerator(iconNameList, this);
	}

	/**
	 * Destroys the module
	 *
	 * @throws ApplicationException
	 */
	public void destroy() throws ApplicationException {
	}

	/**
	 * This method returns an icon represented by the given iconName.
	 * This method also takes an optional hash instance containing a set of non-mutable parameters that must be
	 * know by the algorithm used to generate the icon. For example if the icon generator is SVGICON the hash
	 * of parameters must have an item with key "size" and value a Dimension specification. Passing options
	 * is optional so can be set to null.
	 * This method is the core consumer of the icon service and must be implemented by all the IconGenerators
	 * It should cover all the iconsets that this producer registered.
	 *
	 * @param iconName The name or alias for the icon given by the registered module icon and size.
	 * @param iconOptions A Hash of non-mutable parameters handled by the generator. Can be null to use its default.
	 * @return Icon prepared to paint.
	 * @throws ApplicationException If the png resource can not be found.
	 */
	public Icon generateIcon(String iconName, Object iconOptions) throws ApplicationException {
		// iconOptions is never read, so every name yields the PNG at its stored size. A relative
		// name resolves under this class's package, while a name starting with "/" would resolve
		// from the classpath root.
		URL imageUrl = getClass().getResource(iconName);
		// getResource returns null for a missing resource. The requested name goes into the
		// message so the failing entry can be traced back to the list above.
		if(imageUrl == null) {
			throw new ApplicationException("Error 102: Unable to find png resource: " + iconName);
		}
		// A new ImageIcon is built on every call. ImageIcon waits for the image to finish loading
		// before the constructor returns.
		return new ImageIcon(imageUrl);
	}

	/**
	 * This method returns a cursor given by the image represented by the given iconName.
	 * This method also takes an optional hash instance containing a set of non-mutable parameters that must be
	 * know by the algorithm used to generate the icon. For example if the icon generator is SVGICON the hash
	 * of parameters must have an item with key "size" and value a Dimension specification. Passing options
	 * is optional so can be set to null.
	 * This method is the core consumer of the icon service and must be implemented by all the IconGenerators
	 * It should cover all the iconsets that this producer registered.
	 *
	 * @param iconName The name or alias for the icon given by the registered module icon and size.
	 * @return Always null, this generator does not produce cursors.
	 * @throws ApplicationException
	 */
	public Cursor generateCursor(String iconName, Object attributes) throws ApplicationException {
		// Every name, including the registered PNG names, yields a null cursor, so callers must
		// handle null here.
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension dimm;

		dimm = kit.getBestCursorSize(32, 32);
		return null;
	}
}
