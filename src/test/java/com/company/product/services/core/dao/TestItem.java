/*
 * A JPA entity stored in table TestItems, with Lombok generating getters and chained setters, so
 * setUuid returns the item. Besides plain columns it uses the program's Hibernate types for a
 * string list, an encrypted string and a DateTime stored as epoch milliseconds, so tests run those
 * column types against the real database.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An entity of the tests, with the program's column types.
 */
@Entity
@Table(name = "TestItems")
@Getter
@Setter
@Accessors(chain = true)
public class TestItem implements Identifiable, IdentifiableUuid {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String uuid;
    private String category;
    private Long amount;

    @Type(type = "com.company.product.utils.hibernate.list.string.StringList")
    private List<String> tags;

    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Column(length = 1024)
    private String secret;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    /**
     * Sets only name, category and amount; the id stays null until the save assigns it.
     */
    public static TestItem of(String name, String category, long amount) {
        return new TestItem().setName(name).setCategory(category).setAmount(amount);
    }
}
