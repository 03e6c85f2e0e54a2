/*
 * Holds a fixed, built-in set of lowercase entity names and answers whether a given name is in it,
 * ignoring case. One instance is created when the class loads; its constructor fills the static
 * set, and getInstance hands out that instance. Lookups only read the set after it is built.
 */
package AltaVia;

import java.util.HashSet;

/**
 * Matches Dynamics entity names against a fixed set of names.
 * Names in the reservedNames HashSet are stored in lowercase.
 */
public class EntityNameFilter implements EntityFilter {

    private static final EntityNameFilter instance = new EntityNameFilter();
    /**
     * Declared after instance and with no initializer, so the set the constructor assigns during
     * class initialization stays; an initializer here would run afterwards and replace that set.
     */
    private static HashSet<String> reservedNames;

    /**
     * Runs once, from the static initializer of instance.
     */
    private EntityNameFilter() {
        // Every name added below must be lowercase, because lookups lowercase their argument
        // before matching; a mixed-case entry could never match.
        reservedNames = new HashSet<>();
        reservedNames.add("cdm_benefitcalculationfrequency");
        reservedNames.add("cdm_benefitcalculationfrequencypayperiod");
        reservedNames.add("cdm_benefitcalculationrate");
        reservedNames.add("cdm_benefitcalculationratedetail");
        reservedNames.add("cdm_benefitoption");
        reservedNames.add("cdm_benefitplan");
        reservedNames.add("cdm_benefittype");
        reservedNames.add("cdm_businessprocesscalendar");
        reservedNames.add("cdm_businessprocessgroupassignment");
        reservedNames.add("cdm_businessprocesslibrarytaskgroup");
        reservedNames.add("cdm_businessprocessstage");
        reservedNames.add("cdm_businessprocesstemplateheader");
        reservedNames.add("cdm_businessprocesstemplatetask");
        reservedNames.add("cdm_compensationfixedplan");
        reservedNames.add("cdm_compensationgrid");
        reservedNames.add("cdm_compensationlevel");
        reservedNames.add("cdm_compensationpayfrequency");
        reservedNames.add("cdm_compensationreferencepointsetup");
        reservedNames.add("cdm_compensationreferencepointsetupline");
        reservedNames.add("cdm_compensationregion");
        reservedNames.add("cdm_compensationstructure");
        reservedNames.add("cdm_compensationvariableplan");
        reservedNames.add("cdm_compensationvariableplanlevel");
        reservedNames.add("cdm_compensationvariableplantype");
        reservedNames.add("cdm_fixedcompensationevent");
        reservedNames.add("cdm_vestingrule");
        reservedNames.add("cdm_workerfixedcompensation");
        reservedNames.add("cdm_department");
        reservedNames.add("cdm_employment");
        reservedNames.add("cdm_company");
        reservedNames.add("cdm_job");
        reservedNames.add("cdm_jobfunction");
        reservedNames.add("cdm_jobposition");
        reservedNames.add("cdm_positiontype");
        reservedNames.add("cdm_positionworkerassignmentmap");
        reservedNames.add("cdm_jobpositiondimension");
        reservedNames.add("cdm_jobtype");
        reservedNames.add("cdm_language");
        reservedNames.add("cdm_title");
        reservedNames.add("cdm_leavebanktransaction");
        reservedNames.add("cdm_leaveenrollment");
        reservedNames.add("cdm_leaveplan");
        reservedNames.add("cdm_leaverequest");
        reservedNames.add("cdm_leaverequestdetail");
        reservedNames.add("cdm_leavetype");
        reservedNames.add("cdm_leavetypereasoncode");
        reservedNames.add("cdm_paycycle");
        reservedNames.add("cdm_payperiod");
        reservedNames.add("cdm_payrollearningcode");
        reservedNames.add("cdm_bankaccountdisbursement");
        reservedNames.add("cdm_taxregion");
        reservedNames.add("cdm_worker");
        reservedNames.add("cdm_workeraddress");
        reservedNames.add("cdm_workerpersonaldetail");
        reservedNames.add("cdm_workerpersonidentificationnumber");
        reservedNames.add("cdm_workerpersonidentificationtype");
        reservedNames.add("cdm_workcalendar");
        reservedNames.add("cdm_workcalendarday");
        reservedNames.add("cdm_workcalendarholiday");
        reservedNames.add("cdm_workcalendarholidayline");
        reservedNames.add("cdm_workcalendartimeinterval");
        reservedNames.add("cdm_workerbankaccount");
        reservedNames.add("cdm_veteranstatus");
        reservedNames.add("cdm_ethnicorigin");
        reservedNames.add("cdm_reasoncode");
        reservedNames.add("cdm_personidentificationissuingagency");
        reservedNames.add("cdm_skilltype");
    }

    /**
     * The private constructor makes this the only way to obtain an instance.
     */
    protected static EntityNameFilter getInstance() {
        return instance;
    }

    @Override
    public boolean isReservedName(String entityName) {
        // Lowercases with the default locale before the lookup, so CDM_Worker matches cdm_worker;
        // a null name throws NullPointerException.
        return reservedNames.contains(entityName.toLowerCase());
    }
}
