/*
 * Mutable public fields carry one search result row, which retrieveSearchResultEntry returns and
 * PatientDAOListener receives.
 */
package com.renreria.lisa.modules.data.patient;

/**
 * Class that holds one search result entry.
 *
 */
public class SearchTableDTO {
    public String patientId;
    public String owners;
    public String speciesId;
    public String breedId;
    public Long DOB;
    public String gender;
    public Long lastStudyDate;
    /**
     * Unlike the Long fields, which start as null, this int starts at 0 when unset.
     */
    public int numStudies;
    public String providerFullName;
}
