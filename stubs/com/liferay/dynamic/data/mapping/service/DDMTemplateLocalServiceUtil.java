/**
 * Stand-in for DDMTemplateLocalServiceUtil of dynamic-data-mapping-api, whose
 * static initializer needs a running OSGi framework: it fetches the DDM
 * templates that the stand-in portal holds. Test classes come before the jars,
 * so this class wins on the stand-in portal's classpath.
 */
package com.liferay.dynamic.data.mapping.service;

import as.asac.stubs.StandInServices;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;

public class DDMTemplateLocalServiceUtil {

	public static DDMTemplate fetchDDMTemplate(long templateId) {
		return StandInServices.fetchDDMTemplate(templateId);
	}

}
