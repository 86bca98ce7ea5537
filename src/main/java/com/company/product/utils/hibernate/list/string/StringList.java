/*
 * Single-column Hibernate user type that stores a List of String as one semicolon-joined string
 * via StringListColumnStringMapper.
 */
package com.company.product.utils.hibernate.list.string;

import java.util.List;

import org.jadira.usertype.spi.shared.AbstractSingleColumnUserType;

public class StringList extends AbstractSingleColumnUserType<List<String>, String, StringListColumnStringMapper> {

    private static final long serialVersionUID = 4756658232508691127L;
}
