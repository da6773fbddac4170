/*
 * Converts an API DataFilter into a DAO Filter: each sort and criterion name is upper-cased and
 * looked up as a constant of the given BasicFilter enum, then mapped to that constant's field, or
 * to a "field.subField" path. Raw values are cast through the constant's castValue. A single set
 * of fields that needed a sub field is shared by addSortField and the recursive convertCriterion,
 * and it becomes the filter's aliases. The other helpers map criterion types to HQL operators,
 * read a field's type from a model class by reflection, and parse strings into enum, long, int or
 * boolean values.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterUtils {


    /**
     * Converts an API data filter into a DAO filter
     *
     * @param filterClazz   enum of the filter fields
     * @param apiDataFilter filter received from the API
     * @return the converted filter
     * @throws NoSuchFieldException
     */
    public static Filter convertCriteria(Class<? extends BasicFilter> filterClazz, DataFilter apiDataFilter)
            throws NoSuchFieldException {

        Filter dataFilter = Filter.create();

        // Gets the top-level field of every sub-field path used by sorts and criteria; because it
        // is a set, a field used twice gives one alias.
        Set<String> subfields = new HashSet<>(3);
        List<String> sortFields = new ArrayList<>(3);
        List<Boolean> sortsAsc = new ArrayList<>(3);

        // a single sort field takes precedence over the list of sort fields
        if (apiDataFilter.getSort() != null) {
            addSortField(filterClazz, apiDataFilter.getSort(), sortFields, subfields);
            // The single sort's direction is added even when addSortField added no field, so in
            // that case sortsAsc holds one entry while sortFields is empty.
            sortsAsc.add(apiDataFilter.getSortAsc());
        } else if ((apiDataFilter.getSorts() != null) && !apiDataFilter.getSorts().isEmpty()) {
            // Each direction is taken from the request list at its field's position in getSorts(),
            // and only for a field that was added, so the directions stay in step with sortFields.
            List<Boolean> requestedSortsAsc = apiDataFilter.getSortsAsc();
            for (int i = 0; i < apiDataFilter.getSorts().size(); i++) {
                if (addSortField(filterClazz, apiDataFilter.getSorts().get(i), sortFields, subfields)
                        && (requestedSortsAsc != null) && (i < requestedSortsAsc.size())) {
                    sortsAsc.add(requestedSortsAsc.get(i));
                }
            }
        }

        // Sorts and their directions are set even when both lists are empty.
        dataFilter
                .setUseUnlimitedCount(apiDataFilter.isUseUnlimitedCount())
                .setCount(apiDataFilter.getCount())
                .setStart(apiDataFilter.getStart())
                .setSorts(sortFields)
                .setSortsAsc(sortsAsc);

        // With null criteria the filter's criteria are never set; an empty list sets an empty
        // list.
        if (apiDataFilter.getCriteria() != null) {
            List<FilterCriterion> subCriteriaList = new ArrayList<>(apiDataFilter.getCriteria().size());
            dataFilter.setCriteria(subCriteriaList);
            for (int i = 0; i < apiDataFilter.getCriteria().size(); i++) {
                // A null result means the named constant has no mapped field, so that criterion is
                // dropped.
                FilterCriterion criterion = convertCriterion(filterClazz, subfields, apiDataFilter.getCriteria().get(i));
                if (criterion != null) {
                    subCriteriaList.add(criterion);
                }
            }
        }

        // By now both the sorts and all criteria, nested ones included, have added their aliases
        // to this set.
        dataFilter.setAliases(subfields);

        return dataFilter;
    }

    /**
     * The name is upper-cased and must then match a constant exactly, e.g. "owner" becomes OWNER.
     * An unknown name throws IllegalArgumentException and a null name throws NullPointerException.
     * A constant with field "owner" and sub field "name" adds sort "owner.name" and alias "owner";
     * a constant without a field adds nothing. Returns whether a sort was added.
     */
    private static boolean addSortField(Class filterClazz, String fieldName, List<String> sortFields, Set<String> subfields) {
        // The raw Class lets Enum.valueOf accept the wildcard-typed class, and the cast holds
        // because filterClazz's constants are BasicFilter instances.
        BasicFilter filter = (BasicFilter) Enum.valueOf(filterClazz, fieldName.toUpperCase());
        String sortField = null;
        if (filter.getField() != null) {
            if (filter.getSubField() != null) {
                subfields.add(filter.getField());
                sortField = filter.getField() + "." + filter.getSubField();
            } else {
                sortField = filter.getField();
            }
        }
        if (sortField != null) {
            sortFields.add(sortField);
        }
        return sortField != null;
    }

    /**
     * Builds one criterion recursively. A named leaf gets a mapped name and cast values, and a
     * nameless node converts each child with the same subfields set. It returns null only when the
     * named constant has no field. A nameless criterion without children is returned with only its
     * type set.
     */
    private static FilterCriterion convertCriterion(Class<? extends BasicFilter> filterClazz,
                                                    Set<String> subfields,
                                                    DataFilterCriterion dataFilterCriterion)
            throws NoSuchFieldException {

        FilterCriterion filterCriterion = new FilterCriterion();

        boolean mustHaveChildCriteria = false;

        // A type not listed below leaves the criterion's type unset, and a null type throws
        // NullPointerException from the switch.
        switch (dataFilterCriterion.getType()) {
            case AND:
                mustHaveChildCriteria = true;
                filterCriterion.setType(FilterCriterion.TYPE.AND);
                break;
            case OR:
                mustHaveChildCriteria = true;
                filterCriterion.setType(FilterCriterion.TYPE.OR);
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
        }

        String filterName = dataFilterCriterion.getName();

        if (filterName != null) {

            if (mustHaveChildCriteria)
                throw new RuntimeException("AND/OR filters must not have a field name, found: " + filterName);

            // The name must match a constant exactly after upper-casing, otherwise Enum.valueOf
            // throws IllegalArgumentException.
            BasicFilter filter = (BasicFilter) Enum.valueOf((Class) filterClazz, filterName.toUpperCase());

            // filters without a mapped field are skipped
            if (filter.getField() == null) {
                return null;
            }

            // This is the same path scheme as for sorts: field "owner" with sub field "name" gives
            // name "owner.name" and alias "owner".
            if (filter.getSubField() != null) {
                filterCriterion.setName(filter.getField() + "." + filter.getSubField());
                subfields.add(filter.getField());
            } else {
                filterCriterion.setName(filter.getField());
            }

            // Value and values are converted independently, so a criterion may carry both.
            if (dataFilterCriterion.getValue() != null) {
                filterCriterion.setValue(convertValue(filter, dataFilterCriterion.getValue()));
            }
            if (dataFilterCriterion.getValues() != null) {
                // The cast relies on getValues() being a List, which convertValue turns into an
                // Object[]; each element is cast from its string form.
                Object[] value = (Object[]) convertValue(filter, dataFilterCriterion.getValues());
                filterCriterion.setValues(CollectionUtils.arl(value));
            }
        } else if (dataFilterCriterion.getCriteria() != null) {
            List<FilterCriterion> subCriteriaList = new ArrayList<>(dataFilterCriterion.getCriteria().size());

            filterCriterion.setCriteria(subCriteriaList);

            for (int i = 0; i < dataFilterCriterion.getCriteria().size(); i++) {
                DataFilterCriterion childCriterion = dataFilterCriterion.getCriteria().get(i);
                FilterCriterion subCriterion = convertCriterion(filterClazz, subfields, childCriterion);
                // as at the top level, a child without a mapped field is dropped
                if (subCriterion != null) {
                    subCriteriaList.add(subCriterion);
                }
            }
        }
        return filterCriterion;
    }

    /**
     * A null filter or null raw value gives null. A list gives an Object[] of castValue over each
     * element's toString; for example [5, "7"] gives castValue("5") and castValue("7"). Any other
     * object gives castValue of its toString.
     */
    private static Object convertValue(BasicFilter filter, Object valueRaw) throws NoSuchFieldException {
        if (filter == null) {
            return null;
        }
        Object result;
        if (valueRaw == null) {
            result = null;
        } else if (valueRaw instanceof List) {
            List list = ((List) valueRaw);
            Object[] valueArray = new Object[list.size()];
            for (int k = 0; k < list.size(); k++) {
                Object o = list.get(k);
                if (o == null) {
                    // A null list element cannot be turned into a string to cast, so it throws
                    // with a localized message.
                    throw new NullPointerException(LangPlatform.get("filter.utils.cannot.cast.null"));
                }
                valueArray[k] = filter.castValue(o.toString());
            }
            result = valueArray;
        } else {
            result = filter.castValue(valueRaw.toString());
        }
        return result;
    }

    /**
     * Converts our enum / restriction to hibernate hql keywords
     */
    public static String convertToHqlKeyword(FilterCriterion.TYPE type) {
        String keyword;
        // AND and OR have no case, so they reach default and throw FeatureNotSupportedException; a
        // null type throws NullPointerException.
        switch (type) {
            case EQ:
                keyword = "=";
                break;
            case NEQ:
                keyword = "<>";
                break;
            case LIKE:
                keyword = "LIKE";
                break;
            case IN:
                keyword = "IN";
                break;
            case BETWEEN:
                keyword = "BETWEEN";
                break;
            case NOT_NULL:
                keyword = "IS NOT NULL";
                break;
            case NULL:
                keyword = "IS NULL";
                break;
            case GT:
                keyword = ">";
                break;
            case GTE:
                keyword = ">=";
                break;
            case LT:
                keyword = "<";
                break;
            case LTE:
                keyword = "<=";
                break;
            // ILIKE gives the same keyword as LIKE.
            case ILIKE:
                keyword = "LIKE";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported SQL restriction: " + type);
        }
        return keyword;
    }

    /**
     * Returns the type of the field on the model class, or of its sub field when one is given
     */
    public static <T> Class getClassFilter(String field, String subField, Class<T> modelClass)
            throws NoSuchFieldException {
        Class c;
        // getDeclaredField sees only fields declared on that class itself, so a field inherited
        // from a superclass throws NoSuchFieldException.
        if (subField != null) {
            Class fieldClass = modelClass.getDeclaredField(field).getType();
            // For a List field the sub field is looked up on the element type, so the field must
            // be declared with a class type argument. For example, List<Owner> owners with sub
            // field "name" gives the type of Owner's declared name field.
            if (List.class.isAssignableFrom(fieldClass)) {
                ParameterizedType listType = (ParameterizedType) modelClass.getDeclaredField(field).getGenericType();
                c = (Class<?>) listType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = fieldClass.getDeclaredField(subField).getType();
            }
        } else {
            c = modelClass.getDeclaredField(field).getType();
        }
        return c;
    }

    /**
     * Converts the string value to the given class
     */
    public static Object getBasicFilterValue(String value, Class clazz) {
        // Enums need the exact constant name. Long and int parsing throws NumberFormatException on
        // a non-numeric string. Boolean.valueOf gives true only for "true" in any case, so "TRUE"
        // gives true and "yes" gives false. Every other class gets the string back unchanged.
        if (Enum.class.isAssignableFrom(clazz)) {
            return Enum.valueOf(clazz, value);
        } else if ((clazz.equals(long.class)) || clazz.equals(Long.class)) {
            return Long.valueOf(value);
        } else if ((clazz.equals(int.class)) || clazz.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if ((clazz.equals(boolean.class)) || clazz.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else {
            return value;
        }
    }

}
