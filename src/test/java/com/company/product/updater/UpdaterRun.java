package com.company.product.updater;

import com.company.product.Main;
import com.company.product.services.settings.UserdataSettingsServiceImpl;

import java.sql.ResultSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The startup upgrade as Main runs it, for a test that starts it in a working folder of its own; with the argument
 * "context" it then loads the program's context and prints the H2 cache size its session sees.
 */
public class UpdaterRun {
    public static void main(String[] args) {
        // Runs the upgrade before any context exists, as Main does. The STATE line lets the
        // calling test read the counters from standard output.
        new ProductUpdater(new UserdataSettingsServiceImpl()).checkAndUpdate();
        System.out.println("STATE planned=" + ProductUpdateState.getPlannedUpdateCount()
                + " performed=" + ProductUpdateState.getPerformedUpdateCount() + " inProgress=" + ProductUpdateState.isUpdateInProgress());
        // Any argument at all turns on the context check. Its value is never looked at.
        if (args.length > 0) {
            try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(Main.CONTEXT_LOCATION);
                 Session session = context.getBean(SessionFactory.class).openSession()) {
                session.doWork(connection -> {
                    try (ResultSet rs = connection.createStatement()
                            .executeQuery("SELECT VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE NAME = 'info.CACHE_MAX_SIZE'")) {
                        // next() moves onto the first row. getString cannot read before it.
                        rs.next();
                        System.out.println("CACHE " + rs.getString(1));
                    }
                });
            }
        }
    }
}
