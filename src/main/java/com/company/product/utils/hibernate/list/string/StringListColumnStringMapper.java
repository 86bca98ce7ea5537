/*
 * Supplies the String item conversions for the semicolon list mapper: each part is kept unchanged,
 * and the list is copied to an array for joining.
 */
package com.company.product.utils.hibernate.list.string;

import com.company.product.utils.hibernate.list.AbstractPrimitiveListColumnStringMapper;

import java.util.List;

public class StringListColumnStringMapper extends AbstractPrimitiveListColumnStringMapper<String> {

    @Override
    protected String convertItem(String part) {
        return part;
    }

    @Override
    protected String[] toStringArrays(List<String> value) {
        return value.toArray(new String[value.size()]);
    }
}
