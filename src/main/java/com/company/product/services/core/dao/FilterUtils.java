/*
 * Turns a client-side DataFilter into the DAO-level Filter, and offers helpers that turn filter
 * values and sort names into query terms. convertCriteria drives the main path. It resolves each
 * requested sort name and criterion name through a constant of the given BasicFilter enum, whose
 * getField()/getSubField() give the property path, and convertCriterion recurses into nested
 * groups. One Set of subfields is passed through all these calls and collects every field reached
 * through a subfield. It is handed to the Filter as aliases only after every criterion is
 * converted. The remaining static methods stand alone: reflective type lookup, text-to-type
 * parsing, HQL operator mapping and case-insensitive sort-column checks.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterUtils {
    /**
     * A single sort name takes precedence over the sort list, and its direction is the one
     * getSortAsc() value. With a sort list, the direction list is taken unchanged from the
     * request. Paging values and the unlimited-count flag are copied as they are. An unknown sort
     * or criterion name makes Enum.valueOf throw IllegalArgumentException.
     */
    public static Filter convertCriteria(Class<? extends BasicFilter> filterClazz, DataFilter apiDataFilter)
            throws NoSuchFieldException {

        final Filter dataFilter = Filter.create();

        // Shared by addSortField and every convertCriterion call, including nested ones. Being a
        // Set, a field used through several subfields is kept once: sorts on owner.name and
        // owner.email add "owner" only once.
        final Set<String> subfields = new HashSet<>(3);
        List<String> sortFields = new ArrayList<>(3);
        List<Boolean> sortsAsc = new ArrayList<>(3);

        if (apiDataFilter.getSort() != null) {
            addSortField(filterClazz, apiDataFilter.getSort(), sortFields, subfields);
            sortsAsc.add(apiDataFilter.getSortAsc());
        }
        else if (apiDataFilter.getSorts() != null && !apiDataFilter.getSorts().isEmpty()) {
            for (String originalSortField : apiDataFilter.getSorts()) {
                addSortField(filterClazz, originalSortField, sortFields, subfields);
            }
            sortsAsc = apiDataFilter.getSortsAsc();
        }

        dataFilter
                .setUseUnlimitedCount(apiDataFilter.isUseUnlimitedCount())
                .setCount(apiDataFilter.getCount())
                .setStart(apiDataFilter.getStart())
                .setSorts(sortFields)
                .setSortsAsc(sortsAsc);


        // A null criteria list leaves the Filter's criteria unset, while an empty list sets an
        // empty criteria list.
        if (apiDataFilter.getCriteria() != null) {
            List<FilterCriterion> subCriteriaList = new ArrayList<>(apiDataFilter.getCriteria().size());

            dataFilter.setCriteria(subCriteriaList);
            for (int i = 0; i < apiDataFilter.getCriteria().size(); i++) {
                FilterCriterion criterion = convertCriterion(filterClazz, subfields, apiDataFilter.getCriteria().get(i));
                // convertCriterion returns null for a constant without a field; such criteria are
                // skipped.
                if (criterion != null) {
                    subCriteriaList.add(criterion);
                }
            }
        }

        // Set last, so it includes the subfields added while converting criteria as well as sorts.
        dataFilter.setAliases(subfields);
        return dataFilter;
    }

    /**
     * Translates a requested sort name into the field path given by the BasicFilter's getField()/getSubField(),
     * adding the field to the set of subfields when a subfield is used.
     * @param filterClazz The BasicFilter enum class used to resolve the requested name
     * @param originalSortField The requested sort name
     * @param sortFields Receives the resolved sort field, if any
     * @param subfields Receives the field when the sort goes through a subfield
     */
    private static void addSortField(final Class filterClazz, final String originalSortField, final List<String> sortFields,
                                     final Set<String> subfields) {
        // The name is upper-cased to match the enum constant, so "price" resolves to PRICE; a name
        // with no constant throws IllegalArgumentException.
        BasicFilter filter = (BasicFilter)Enum.valueOf(filterClazz, originalSortField.toUpperCase());
        String sortField = null;
        // A constant whose getField() is null adds nothing, so sortFields can end up shorter than
        // the list of requested names.
        if (filter.getField() != null) {
            if (filter.getSubField() != null) {
                subfields.add(filter.getField());
                sortField = filter.getField() + "." + filter.getSubField();
            }
            else {
                sortField = filter.getField();
            }
        }
        if (sortField != null) {
            sortFields.add(sortField);
        }
    }

    /**
     * Converts one criterion and recurses into its children. A criterion with a name becomes a
     * field test, and one with children but no name becomes a group. One with neither keeps only
     * its type. Types not listed in the switch throw FeatureNotSupportedException. The result is
     * null only when the named constant has no field.
     */
    private static FilterCriterion convertCriterion(Class<? extends BasicFilter> filterClazz, Set<String> subfields, DataFilterCriterion dataFilterCriterion) throws NoSuchFieldException {
        FilterCriterion filterCriterion = new FilterCriterion();
        // Set only for AND and OR. A NOT is not marked, so it may carry either a name or children.
        boolean mustHaveChildCriteria = false;
        switch (dataFilterCriterion.getType()) {
            case AND:
                mustHaveChildCriteria = true;
                filterCriterion.setType(FilterCriterion.TYPE.AND);
                break;
            case OR:
                mustHaveChildCriteria = true;
                filterCriterion.setType(FilterCriterion.TYPE.OR);
                break;
            case NOT:
                filterCriterion.setType(FilterCriterion.TYPE.NOT);
                break;
            case EQ:
                filterCriterion.setType(FilterCriterion.TYPE.EQ);
                break;
            case NEQ:
                filterCriterion.setType(FilterCriterion.TYPE.NEQ);
                break;
            case LIKE:
                filterCriterion.setType(FilterCriterion.TYPE.LIKE);
                break;
            case ILIKE:
                filterCriterion.setType(FilterCriterion.TYPE.ILIKE);
                break;
            case NOT_NULL:
                filterCriterion.setType(FilterCriterion.TYPE.NOT_NULL);
                break;
            case NULL:
                filterCriterion.setType(FilterCriterion.TYPE.NULL);
                break;
            case IN:
                filterCriterion.setType(FilterCriterion.TYPE.IN);
                break;
            case BETWEEN:
                filterCriterion.setType(FilterCriterion.TYPE.BETWEEN);
                break;
            case GTE:
                filterCriterion.setType(FilterCriterion.TYPE.GTE);
                break;
            case GT:
                filterCriterion.setType(FilterCriterion.TYPE.GT);
                break;
            case LT:
                filterCriterion.setType(FilterCriterion.TYPE.LT);
                break;
            case LTE:
                filterCriterion.setType(FilterCriterion.TYPE.LTE);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported criterion: " + dataFilterCriterion.getType());
        }

        String filterName = dataFilterCriterion.getName();
        if (filterName != null) {
            // Checked before the name is resolved, so an AND/OR carrying a name fails even when no
            // constant has that name.
            if (mustHaveChildCriteria) {
                throw new RuntimeException("AND/OR filters must not have a field name, found: " + filterName);
            }
            BasicFilter filter = (BasicFilter) Enum.valueOf((Class) filterClazz, filterName.toUpperCase());
            if (filter.getField() == null) {
                return null;
            }
            // Example: a constant with field "owner" and subField "name" yields the name
            // "owner.name" and adds "owner" to subfields.
            if (filter.getSubField() != null) {
                filterCriterion.setName(filter.getField() + "." + filter.getSubField());
                subfields.add(filter.getField());
            }
            else {
                filterCriterion.setName(filter.getField());
            }
            // Value and values are converted independently, so a criterion can end up with both
            // set.
            if (dataFilterCriterion.getValue() != null) {
                Object value = convertValue(filter, dataFilterCriterion.getValue());
                filterCriterion.setValue(value);
            }
            if (dataFilterCriterion.getValues() != null) {
                // convertValue returns an Object[] only when it is given a List, and each element
                // is cast separately.
                Object[] value =
                        (Object[]) convertValue(filter, dataFilterCriterion.getValues());
                filterCriterion.setValues(CollectionUtils.arl(value));
            }
        } else if (dataFilterCriterion.getCriteria() != null) {
            List<FilterCriterion> subCriteriaList = new ArrayList<>(dataFilterCriterion.getCriteria().size());
            filterCriterion.setCriteria(subCriteriaList);

            for (int i = 0; i < dataFilterCriterion.getCriteria().size(); i++) {
                DataFilterCriterion childDataCriterion = dataFilterCriterion.getCriteria().get(i);
                // As at the top level, a null child from a field-less filter is dropped.
                FilterCriterion childCriterion = convertCriterion(filterClazz, subfields, childDataCriterion);
                if (childCriterion != null) {
                    subCriteriaList.add(childCriterion);
                }
            }
        }

        return filterCriterion;
    }

    /**
     * Converts a String form of a value into the actual typed value as defined by the BasicFilter.
     * @param filter The BasicFilter that casts the value
     * @param valueRaw The raw value, either a single value or a List of values
     * @return The typed value, or an array of typed values for a List
     * @throws NoSuchFieldException If the filter cannot resolve the type of its field
     */
    private static Object convertValue(BasicFilter filter, Object valueRaw) throws NoSuchFieldException {
        // A null filter yields null before the raw value is examined.
        if (filter == null) {
            return null;
        }
        Object result;
        if (valueRaw == null) {
            result = null;
        }
        else if (valueRaw instanceof List) {
            List list = (List) valueRaw;
            Object[] valueArray = new Object[list.size()];
            for (int k = 0; k < list.size(); k++) {
                Object o = list.get(k);
                // A null element stops the whole conversion with a NullPointerException carrying a
                // localized message, instead of failing in toString().
                if (o == null) {
                    throw new NullPointerException(LangPlatformComponents.get("filter.utils.cannot.cast.null"));
                }
                // Each element is turned into text first, so castValue always receives a String;
                // for example [1, 2] becomes {castValue("1"), castValue("2")}.
                valueArray[k] = filter.castValue(o.toString());
            }
            result = valueArray;
        }
        else {
            result = filter.castValue(valueRaw.toString());
        }
        return result;
    }

    /**
     * Maps a comparison type to its HQL operator. LIKE and ILIKE both give "LIKE", so the keyword
     * alone does not tell them apart. AND, OR and NOT reach the default and throw
     * FeatureNotSupportedException.
     */
    public static String convertToHqlKeyword(FilterCriterion.TYPE type) {
        String s;
        switch (type) {
            case EQ:
                s = "=";
                break;
            case NEQ:
                s = "<>";
                break;
            case LIKE:
                s = "LIKE";
                break;
            case ILIKE:
                s = "LIKE";
                break;
            case IN:
                s = "IN";
                break;
            case BETWEEN:
                s = "BETWEEN";
                break;
            case NOT_NULL:
                s = "IS NOT NULL";
                break;
            case NULL:
                s = "IS NULL";
                break;
            case GT:
                s = ">";
                break;
            case GTE:
                s = ">=";
                break;
            case LT:
                s = "<";
                break;
            case LTE:
                s = "<=";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported SQL restriction: " + type);
        }
        return s;
    }

    /**
     * Finds the Java type of field, or of field.subField, by reflection. getDeclaredField sees
     * only fields declared on that exact class, so a field inherited from a superclass throws
     * NoSuchFieldException.
     */
    public static <T> Class getClassFilter(String field, String subField, Class<T> modelClass) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class fieldClass = modelClass.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(fieldClass)) {
                // for a List field, the subfield is looked up on the list's element type
                ParameterizedType listType = (ParameterizedType) modelClass.getDeclaredField(field).getGenericType();
                c = (Class) listType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            }
            else {
                c = fieldClass.getDeclaredField(subField).getType();
            }
        }
        else {
            c = modelClass.getDeclaredField(field).getType();
        }
        return c;
    }

    /**
     * Parses text into the given type, checked in this order: enum, long, int, boolean; any other
     * type gets the String back unchanged. Enum.valueOf needs the exact constant name, because
     * nothing is upper-cased here. Long.valueOf and Integer.valueOf throw NumberFormatException on
     * non-numeric text, while ("42", long.class) gives 42L. Boolean.valueOf gives true only for
     * "true" in any case, so "yes" gives false.
     */
    public static Object getBasicFilterValue(String value, Class clazz) {
        // check type enum
        if (Enum.class.isAssignableFrom(clazz)) {
            return Enum.valueOf(clazz, value);
        }
        // check type Long
        else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
            return Long.valueOf(value);
        }
        // check type Integer
        else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            return Integer.valueOf(value);
        }
        // check type Boolean
        else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }
        else {
            return value;
        }
    }

    /**
     *
     * @param sortableMap Contains the (case insensitive) requested sort column name and what it translates to
     * @param requestedSort The requested sort column name from client
     * @param defaultSortCol The fallback sort to use if there is no match or validation fails
     * @return the valid corresponding name of a column to sort by
     */
    public static String validateAndResolveSortColumn(Map<String, String> sortableMap, String requestedSort, String defaultSortCol) {
        if (sortableMap == null || requestedSort == null) {
            return defaultSortCol;
        }
        // Linear scan over the entries. With {"Name": "u.name"}, "NAME" gives "u.name" and "age"
        // gives the default. If two keys differ only in case, which one wins depends on the map's
        // iteration order.
        return sortableMap.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(requestedSort))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(defaultSortCol);
    }

    /**
     * Uses the same case-insensitive key match as validateAndResolveSortColumn, so it is true
     * exactly when that method would pick a map value rather than the default. A null map or null
     * name gives false.
     */
    public static boolean isSortable(Map<String, String> sortableMap, String requested) {
        if(sortableMap == null || requested == null) {
            return false;
        }
        return sortableMap.keySet().stream()
                .anyMatch(e -> e.equalsIgnoreCase(requested));
    }
}
