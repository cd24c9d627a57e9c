package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, 
		PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener,WorklistListener,PatientDAOListener {

	private DebuggerService bug;
	private PatientService patientService;
	private FormatService formatService;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	
	private  ResourceBundle myBundle = null;
	private  PatientGuiPanel ourViewPanel = null;
	
	private  PatientInfoPanel ourPatientInfoPanel = null;
	private  PatientDentalInfoPanel ourPatientDentalInfoPanel = null;
	
	/**
	 * Deletes the current study and flags its series deleted. Confirmation is asked only in vet or
	 * dental format, and with no current study nothing happens.
	 */
	private void commandDeleteStudy() throws ApplicationException, OrmException{
		boolean delStudy = false;
		
		StudyEntity curStudy = patientService.getCurrentStudy();
		
		if(curStudy == null){
			
			return;
		}
		
		Long studyID = curStudy.getId();
		// Series ids are read before the study is deleted, and every one of them is flagged
		// deleted afterwards.
		List seriesIDS = seriesDAO.retrieveAllSeriesIdsFromStudy(studyID, false);
		
		if(formatService.isVetFormat())
		{
			int option = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,myBundle.getString("Patient.Gui.Delete.Study.Message"),
					myBundle.getString("Patient.Gui.Delete.Study.Title"), JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE);
			// OK_CANCEL_OPTION dialogs return OK_OPTION, which has the same value as YES_OPTION,
			// so pressing OK sets the flag, and Cancel or closing the dialog leaves it false.
			if(option == JOptionPane.YES_OPTION){
				delStudy = true;
			}
		}
		else if (formatService.isDentalFormat()){
			int option = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel, myBundle.getString("Patient.Gui.Delete.Study.Message"),
					myBundle.getString("Patient.Gui.Delete.Study.Title"), JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE);
			if(option == JOptionPane.YES_OPTION){
				delStudy = true;
			}
		}
		else
		{
			// other formats delete without asking
			delStudy = true;
		}

		if(delStudy){
			studyDAO.deleteStudy(curStudy.getId(), true);
			
			if(!seriesIDS.isEmpty()){
				for(Long l : (List<Long>)seriesIDS){
					seriesDAO.setDeletedFlagForSeries(l, true);
				}
			}
			
			// The deleted study must no longer be current, so the current study and series are
			// cleared before the view refreshes.
			patientService.clearCurrentStudyAndSeries();
			
			ourViewPanel.infoTabPane.setSelectedIndex(1);
			refreshSearchResults();
		}
	}

	/**
	 * Lets the user tick studies of the current patient by name, then merges them into one chosen
	 * study.
	 */
	private void commandMergeStudy() throws ApplicationException, OrmException 
	{
		final PatientEntity curPatient = patientService.getCurrentPatient();
		
		final ArrayList studysToBeMerged = new ArrayList();
		
		List studies = null;
		studies = studyDAO.retrieveStudiesForPatient(curPatient.getId());
		if(studies == null || studies.isEmpty())
		{
			JOptionPane.showMessageDialog(ourViewPanel, "The patient does not have any studies!", "No Studies", JOptionPane.OK_OPTION);
			return;
		}
		
		final MergeStudyJFrame mergeFrame = new MergeStudyJFrame();
		mergeFrame.setTitle(myBundle.getString("Patient.merge.study.text"));
		mergeFrame.patNameLabel.setText("Select the studies to be merged together.");
		String name = null;
		for(Object o : studies)
		{
			name = ((StudyListDTO)o).getName();
			
			final JCheckBox box = new JCheckBox(name, false);
			mergeFrame.studyPanel.add(box);
		}
		
		mergeFrame.MergeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				String name = null;
				for(Component c : mergeFrame.studyPanel.getComponents())
				{
					if(c instanceof JCheckBox)
					{
						JCheckBox box = (JCheckBox)c;
						
						if(box.isSelected())
						{
							name = box.getText();
							studysToBeMerged.add(name);
						}	
					}
				}
				
				try {
					mergeFrame.setVisible(false);
					mergeStudies(studysToBeMerged);
				} catch (ApplicationException exception) {
					// An ApplicationException is only logged, while a database failure is also
					// reported to the user.
					bug.logMessage(this, exception.getLocalizedMessage());
				} 
				catch (OrmException exception)
				{
					bug.logMessage(this, exception.getLocalizedMessage());
					JOptionPane.showMessageDialog(null, "Study Merge could not be completed.", "Study Merge Error", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		
		mergeFrame.cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				mergeFrame.setVisible(false);
				mergeFrame.dispose();
			}
		});
		
		mergeFrame.validate();
		mergeFrame.setVisible(true);
	}
	
	private void mergeStudies(List<String> studyNames) throws ApplicationException, OrmException
	{
		final PatientEntity curPatient = patientService.getCurrentPatient();
		
		List studies = studyDAO.retrieveStudiesForPatient(curPatient.getId());
		List result = new ArrayList();
		
		for(String s : studyNames)
		{
			for(Object s2 : studies)
			{
				// Studies are matched by name only, so every study of the patient whose name
				// equals a ticked box is merged, duplicates included.
				if(((StudyListDTO)s2).getName().equals(s))
					result.add((StudyListDTO)s2);
			}
		}
		
		StudyListDTO[] choices = (StudyListDTO[])result.toArray(new StudyListDTO[0]);
		// Nothing is ticked or no name matched, so no chooser is shown and nothing changes.
		if (choices.length == 0)
		{
			return;
		}
		StudyListDTO mainStudy = (StudyListDTO)JOptionPane.showInputDialog(null, myBundle.getString("Patient.merge.title"),
				myBundle.getString("Patient.merge.title"), JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);
		
		
		// showInputDialog returns null when the user cancels, leaving all studies untouched.
		if (mainStudy == null)
		{
			return;
		}
		
		// move every series of the other selected studies into the chosen one
		for(Object oStudy : result)
		{
			// mainStudy is one of the objects in result, so the chosen study is skipped and keeps
			// its id.
			if(!oStudy.equals(mainStudy))
			{
				List seriesIDS = seriesDAO.retrieveAllSeriesIdsFromStudy((Long)((StudyListDTO) oStudy).getId(), true);
				for(Object oID : seriesIDS)
				{
					// Each series is detached from its old study before being attached to the main
					// one, and only the emptied study is deleted afterwards.
					studyDAO.updateStudyRemoveSeries(((StudyListDTO) oStudy).getId(), (Long)oID);
					studyDAO.updateStudyAddSeries(mainStudy.getId(), (Long)oID);
				}
				studyDAO.deleteStudy(((StudyListDTO)oStudy).getId(), true);
			}
		}
		
		refreshSearchResults();
	}

}
