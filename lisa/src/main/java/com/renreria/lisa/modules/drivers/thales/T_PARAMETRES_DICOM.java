/*
 * Native structure of patient, study and exposure data, mapped with the ANSI charset so strings
 * become single-byte characters. Each Embedded field is laid out inline with the given length,
 * which bounds what that string can hold; cPatientName has no such length. Field order sets the
 * native layout.
 */
package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.Charset;
import com.jinvoke.Embedded;
import com.jinvoke.NativeStruct;

@NativeStruct(charset=Charset.ANSI)
public class T_PARAMETRES_DICOM 
{
		public String cPatientName;
		public int lStudyNumber;
		public int lSerieNumber;
		@Embedded (length=260)
		public  String cSerialNumber = new String(); /* 260*/
		public int lOrganisationNumber;
		@Embedded (length=64)
		public  String cPatientID = new String();
		@Embedded (length=9)
		public  String cPatientBirthdate = new String();
		public char cPatientSex;
		public int kV;
		public double mAs;
		@Embedded (length=64)
		public  String cInstitutionName = new String();
		@Embedded (length=64)
		public  String cOperatorsName = new String();
		@Embedded (length=64)
		public  String cIntervDrugName = new String();
		@Embedded (length=64)
		public  String cOtherPatientNames = new String();
		@Embedded (length=64)
		public  String cInstitutionalDeptName = new String();
		@Embedded (length=16)
		public  String cBodyPartExamined = new String();
}
