/*
 * JPA entity for one row of the Events table, holding name, type, severity, progress, dismissal
 * flags, title, description, optional job and user ids, the lParam/rParam pair, timestamps and
 * five related vid strings. Access is by field, so Hibernate fills fields directly on load and the
 * truncation in setTitle and setDescription affects only values passed through those setters.
 * Setters return this so calls can be chained. Four transient fields drive the deprecated
 * step-progress helpers: startHierarchicalProgress sets the step count, then nextStep and
 * setStepProgress write into progress.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Rows go through Hibernate's second-level cache with READ_WRITE concurrency, so updates made
 * outside Hibernate can leave cached copies stale.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "Events", indexes = {
        @Index(name = "severity", columnList = "severity")
        , @Index(name = "name", columnList = "name")
        , @Index(name = "dismissed", columnList = "dismissed")
        , @Index(name = "type", columnList = "type")
        , @Index(name = "jobid", columnList = "jobId")
})
public class Event implements Identifiable {

    // setTitle keeps only the first 255 characters of a longer title.
    public static final int TITLE_LEN = 255;
    // Used both by setDescription for truncation and inside the description column's DDL, so the
    // two limits stay equal.
    public static final int DESCRIPTION_LEN = 8192;
    // These strings equal the Java field names (for example jobId), not the declared column names
    // such as JobId.
    public static final String SEVERITY_FIELD = "severity";
    public static final String JOB_ID_FIELD = "jobId";
    public static final String JOB_EXECUTION_ID_FIELD = "jobExecutionId";
    public static final String TRIGGERED_BY_USER_ID_FIELD = "triggeredByUserId";
    public static final String ADDED_FIELD = "added";
    // The five relatedVid names match the five relatedVid fields and
    // RelatedEntityAware.MAX_RELATED_COUNT.
    public static final String RELATED_VID1_FIELD = "relatedVid1";
    public static final String RELATED_VID2_FIELD = "relatedVid2";
    public static final String RELATED_VID3_FIELD = "relatedVid3";
    public static final String RELATED_VID4_FIELD = "relatedVid4";
    public static final String RELATED_VID5_FIELD = "relatedVid5";

    // Filled by the database identity column on insert; until then it is null unless setId is
    // called.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    // With no Enumerated annotation, JPA stores the enum's ordinal, so reordering TYPE constants
    // changes the meaning of rows already stored.
    @Basic
    @Column(name = "Type", nullable = false)
    private PlatformEventConstants.TYPE type;

    @Basic
    @Column(name = "Source", nullable = false)
    private Integer source;

    // Stored by ordinal like type, so the order of SEVERITY constants is part of the stored data.
    @Basic
    @Column(name = "Severity", nullable = false)
    private PlatformEventConstants.SEVERITY severity;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    // Neither dismissed nor dismissible has a Java initializer, so both stay null until set.
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private Boolean dismissed;

    @Basic
    @Column(name = "Dismissible", nullable = false)
    private Boolean dismissible;

    @Basic
    @Column(name = "Title", nullable = false)
    private String title;

    // The column definition overrides the generated DDL, adding an empty-string default and the
    // same 8192 limit.
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(" + DESCRIPTION_LEN + ") NOT NULL DEFAULT ''")
    private String description;

    // LAZY on a basic field is only a hint under JPA, so the provider may still load the bytes
    // with the row.
    @Basic(fetch = FetchType.LAZY)
    @Lob
    @Type(type = "binary")
    @Column(name = "customInfo", nullable = true, length = 2000000)
    private byte[] customInfo;

    @Basic
    @Column(name = "TriggeredByUserId", nullable = true)
    private Long triggeredByUserId;

    @Basic
    @Column(name = "JobId", nullable = true)
    private Long jobId;

    @Basic
    @Column(name = "JobExecutionId", nullable = true)
    private Long jobExecutionId;

    @Basic
    @Column(name = "JobScheduleName", nullable = true)
    private String jobScheduleName;

    @Basic
    @Column(name = "LParam", nullable = true)
    private Long lParam;

    @Basic
    @Column(name = "RParam", nullable = true)
    private Long rParam;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Hidden")
    private Boolean hidden;

    // Starts false on new instances, unlike the other Boolean flags, which start null.
    @Column(name = "IsCritical")
    @Basic
    private Boolean isCritical = false;

    @Basic
    @Column(name = "RelatedVid1", nullable = true)
    private String relatedVid1;

    @Basic
    @Column(name = "RelatedVid2", nullable = true)
    private String relatedVid2;

    @Basic
    @Column(name = "RelatedVid3", nullable = true)
    private String relatedVid3;

    @Basic
    @Column(name = "RelatedVid4", nullable = true)
    private String relatedVid4;

    @Basic
    @Column(name = "RelatedVid5", nullable = true)
    private String relatedVid5;

    // Java transient keeps these four fields out of persistence, so every loaded instance starts
    // with these defaults.
    private transient int stepCount = 0;
    private transient int currentStep = 0;
    private transient int progressTemp = 0;
    // Default 1.0 means setStepProgress without startHierarchicalProgress sets progress straight
    // to floor(percentage), e.g. 40.0 gives 40.
    private transient double stepIncrementValue = 1.0;

    /**
     * Initialize event for hierarchical progress setup, the number of step is
     * defined to calculate percentage of one step. Use .setStepProgress(100.0)
     * or
     * use .nextStep() to move to the next step
     *
     * @param stepCount
     * @deprecated use updateProgressAndDescription
     */
    @Deprecated
    public void startHierarchicalProgress(int stepCount) {
        // Division is in double, so a stepCount of 0 yields an infinite increment instead of an
        // exception.
        this.stepCount = stepCount;
        this.currentStep = 0;
        this.progressTemp = 0;
        // Share of the total that one step's 0–100 range covers, e.g. stepCount 4 gives 100.0 / 4
        // / 100 = 0.25.
        this.stepIncrementValue = 100.0 / this.stepCount / 100;
    }

    /**
     * Set step progress percentage. If parent step progress (updated using
     * nextStep >
     * 1) is 50 and child step progress is 50 The final percentage is 50 +
     * floor(50.0/number of all steps);
     *
     * @param percentage value from 0 to 100
     * @return
     * @deprecated use updateProgressAndDescription
     */
    @Deprecated
    public Event setStepProgress(double percentage) {
        // Adds the scaled sub-step to the completed-steps base: with 4 steps after one nextStep,
        // base 25 plus floor(50 * 0.25) = 12 gives 37.
        setProgress(this.progressTemp + (int) Math.floor(percentage * this.stepIncrementValue));
        return this;
    }

    /**
     * Use in hierarchical step tasks. Set a next step progress and update the
     * progress properly.
     *
     * @return
     * @deprecated use updateProgressAndDescription
     */
    @Deprecated
    public Event nextStep() {
        // Pre-increments before scaling, so with stepCount 3 successive calls give 33, 66, then
        // 100; nothing caps currentStep, so a fourth call gives 133.
        this.setProgress((int) Math.floor(++this.currentStep * (100.0 / this.stepCount)));
        // Records the new base so a later setStepProgress adds to the completed steps rather than
        // to an earlier sub-step value.
        this.progressTemp = this.getProgress();
        return this;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public Event setDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
        return this;
    }

    public Long getTriggeredByUserId() {
        return triggeredByUserId;
    }

    public Event setTriggeredByUserId(Long triggeredByUserId) {
        this.triggeredByUserId = triggeredByUserId;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Event setName(String name) {
        this.name = name;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public Event setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public PlatformEventConstants.TYPE getType() {
        return type;
    }

    public Event setType(PlatformEventConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public Event setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Event setDescription(String description) {
        // Null is kept as null; otherwise a 9000-character text keeps its first 8192 characters.
        this.description = description == null ? null :
                StringUtils.substring(description, 0, DESCRIPTION_LEN);
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Event setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Event setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public Event setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }

    public Long getlParam() {
        return lParam;
    }

    public String getTitle() {
        return title;
    }

    public Event setTitle(String title) {
        // Null is kept as null; otherwise a 300-character title keeps its first 255 characters.
        this.title = title == null ? null : StringUtils.substring(title, 0, TITLE_LEN);
        return this;
    }

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public Event setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
        return this;
    }

    public Integer getSource() {
        return source;
    }

    public Event setSource(Integer source) {
        this.source = source;
        return this;
    }

    public Event setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Boolean getDismissible() {
        return dismissible;
    }

    public Event setDismissible(Boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    // Returns the stored array itself, so changing its bytes changes this entity's state.
    public byte[] getCustomInfo() {
        return customInfo;
    }

    public Event setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Event setHidden(Boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public Boolean getCritical() {
        return isCritical;
    }

    public Event setCritical(Boolean critical) {
        isCritical = critical;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Event setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public String getRelatedVid1() {
        return relatedVid1;
    }

    public Event setRelatedVid1(String relatedVid1) {
        this.relatedVid1 = relatedVid1;
        return this;
    }

    public String getRelatedVid2() {
        return relatedVid2;
    }

    public Event setRelatedVid2(String relatedVid2) {
        this.relatedVid2 = relatedVid2;
        return this;
    }

    public String getRelatedVid3() {
        return relatedVid3;
    }

    public Event setRelatedVid3(String relatedVid3) {
        this.relatedVid3 = relatedVid3;
        return this;
    }

    public String getRelatedVid4() {
        return relatedVid4;
    }

    public Event setRelatedVid4(String relatedVid4) {
        this.relatedVid4 = relatedVid4;
        return this;
    }

    public String getRelatedVid5() {
        return relatedVid5;
    }

    public Event setRelatedVid5(String relatedVid5) {
        this.relatedVid5 = relatedVid5;
        return this;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    public Event setJobScheduleName(String jobScheduleName) {
        this.jobScheduleName = jobScheduleName;
        return this;
    }

    public List<String> getRelatedVids() {
        // StringUtils.join turns null slots into empty strings, and String.split drops trailing
        // empties: vids (a, null, c, null, null) give "a;;c;;" and then [a, "", c], while all
        // nulls give an empty list. A vid containing ';' becomes two entries, and the fixed-size
        // list from Arrays.asList rejects add and remove.
        return Arrays.asList(StringUtils.join(new String[]{relatedVid1, relatedVid2, relatedVid3, relatedVid4, relatedVid5}, ";").split(";"));
    }

}
