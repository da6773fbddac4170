/*
 * JPA entity for one row of the events table, used for both events and alarms, which its type
 * tells apart. Every setter returns this, so a row is built as one chain of calls before it is
 * saved. The id stays null until the database assigns it on insert. Boolean, Integer and Long
 * fields are boxed, so unset columns read back as null rather than false or 0.
 */
package com.company.product.services.event.core.model;

import com.company.product.PlatformConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One stored event or alarm. Column names are the field names (EventDao's native SQL uses them);
 * lParam/rParam hold an item's id and type id.
 */
@Entity
@Table(name = PlatformConstants.TABLE_EVENTS)
public class Event implements Identifiable {

    /**
     * IDENTITY means the database generates the key during the INSERT, so Hibernate inserts at
     * once on persist and cannot batch these inserts.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the ordinal (EVENT 0, ALARM 1); inserting a constant before ALARM would change the
     * meaning of existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    private PlatformEventConstants.TYPE type;

    private String name;
    private String title;
    private String description;
    private Boolean hidden;
    private Integer progress;
    /**
     * Holds a SOURCE ordinal as a plain Integer rather than the enum, so the mapping does not
     * reject values outside SOURCE; 0, the ANY ordinal, is reserved for the every-source filter.
     */
    private Integer source;

    /**
     * Stored as the SEVERITY ordinal, DEBUG 0 up to ERROR 3, the same order PlatformEventService
     * compares.
     */
    @Enumerated(EnumType.ORDINAL)
    private PlatformEventConstants.SEVERITY severity;

    private Long triggeredByUserId;
    /**
     * dismissed, dismissible and critical are boxed, so null is a third state distinct from false;
     * code testing them must handle null before unboxing.
     */
    private Boolean dismissed;
    private Boolean dismissible;
    private Boolean critical;

    /**
     * Mapped through the Hibernate type named in PlatformConstants so Joda DateTime values can be
     * persisted; a plain JPA mapping has no rule for this class.
     */
    @Type(type = PlatformConstants.HIBERNATE_DATETIME_TYPE)
    private DateTime added;

    @Type(type = PlatformConstants.HIBERNATE_DATETIME_TYPE)
    private DateTime updated;

    private Long jobId;
    private Long jobExecutionId;
    private String jobScheduleName;
    /**
     * getlParam and setlParam use a lower-case l, so their property names differ from
     * ParameterAware's getLParam, and Event does not implement that interface.
     */
    private Long lParam;
    private Long rParam;
    private String customInfo;
    /**
     * Five fixed columns rather than a collection table, so a row holds at most five related vids,
     * each set through its own setter.
     */
    private String relatedVid1;
    private String relatedVid2;
    private String relatedVid3;
    private String relatedVid4;
    private String relatedVid5;

    @Override
    public Long getId() {
        return id;
    }

    public PlatformEventConstants.TYPE getType() {
        return type;
    }

    /**
     * Setters return this so a row can be built in one expression, e.g. new
     * Event().setType(ALARM).setSeverity(ERROR).
     */
    public Event setType(PlatformEventConstants.TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * Declared by Identifiable, so the stored name column also serves as that interface's name.
     */
    @Override
    public String getName() {
        return name;
    }

    public Event setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Event setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Event setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Event setHidden(Boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public Event setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Integer getSource() {
        return source;
    }

    public Event setSource(Integer source) {
        this.source = source;
        return this;
    }

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public Event setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
        return this;
    }

    public Long getTriggeredByUserId() {
        return triggeredByUserId;
    }

    public Event setTriggeredByUserId(Long triggeredByUserId) {
        this.triggeredByUserId = triggeredByUserId;
        return this;
    }

    public Boolean getDismissed() {
        return dismissed;
    }

    public Event setDismissed(Boolean dismissed) {
        this.dismissed = dismissed;
        return this;
    }

    public Boolean getDismissible() {
        return dismissible;
    }

    public Event setDismissible(Boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public Event setCritical(Boolean critical) {
        this.critical = critical;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Event setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public Event setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public Event setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Event setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public Event setJobScheduleName(String jobScheduleName) {
        this.jobScheduleName = jobScheduleName;
        return this;
    }

    public Long getlParam() {
        return lParam;
    }

    public Event setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public Event setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }

    public Event setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public Event setRelatedVid1(String relatedVid1) {
        this.relatedVid1 = relatedVid1;
        return this;
    }

    public Event setRelatedVid2(String relatedVid2) {
        this.relatedVid2 = relatedVid2;
        return this;
    }

    public Event setRelatedVid3(String relatedVid3) {
        this.relatedVid3 = relatedVid3;
        return this;
    }

    public Event setRelatedVid4(String relatedVid4) {
        this.relatedVid4 = relatedVid4;
        return this;
    }

    public Event setRelatedVid5(String relatedVid5) {
        this.relatedVid5 = relatedVid5;
        return this;
    }
}
