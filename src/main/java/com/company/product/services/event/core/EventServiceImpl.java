package com.company.product.services.event.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The program's event service. The program has no outside channel (mail, chat), so an external notification is a
 * line in the event log.
 */
public class EventServiceImpl extends AbstractEventService<Enum> {

    @Autowired
    private RunAsService runAsService;

    @Override
    protected Long getCurrentUserId() {
        AccountInfo account = runAsService.getCurrentAccount();
        // Null outside any run-as call and for tenant-only accounts, whose userId is null.
        return account == null ? null : account.getUserId();
    }

    @Override
    protected boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity) {
        // Every severity but WARNING and ERROR is refused.
        return severity == PlatformEventConstants.SEVERITY.WARNING || severity == PlatformEventConstants.SEVERITY.ERROR;
    }

    @Override
    protected boolean isSaveAllowed(Event event) {
        // Every event is saved.
        return true;
    }

    @Override
    protected void sendExternalNotification(Event event, BasicEvent basicEvent, EventJobInfo info) {
        alerter.l7info("services.event.notification", event.getName(), event.getSeverity(), event.getTitle());
    }

    /**
     * The type of an item is its class: the type uuid is a checksum of the class name, so it is the same on every start.
     */
    @Override
    protected HasTypeId resolveType(Identifiable item) {
        String className = item.getClass().getName();
        CRC32 checksum = new CRC32();
        checksum.update(className.getBytes(StandardCharsets.UTF_8));
        // CRC32.getValue is unsigned 32-bit, 0 to 4,294,967,295, so it always fits a positive
        // Long, and the UTF-8 bytes of a given name always give the same value, across restarts
        // and machines.
        long typeUuid = checksum.getValue();
        return new HasTypeId() {
            @Override
            public Long getTypeUuid() {
                return typeUuid;
            }

            @Override
            public String getTypeName() {
                // The simple name is for display; getValue keeps the full name.
                return item.getClass().getSimpleName();
            }

            @Override
            public String getValue() {
                return className;
            }
        };
    }

    /**
     * The program keeps no job execution records.
     */
    @Override
    protected Long getJobExecutionId(Long jobId) {
        return null;
    }
}
