/**
 * Stand-in for the OSGi Declarative Services runtime that activates the
 * bundle in Liferay: reads the component descriptors that bnd wrote
 * (Service-Component of META-INF/MANIFEST.MF), creates each implementation
 * class, keeps its properties and binds each reference, by its bind method or
 * its field, to a host service or to another component of the bundle.
 */
package as.asac.stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentRuntime {

	public ComponentRuntime(Path classesPath, List<Service> hostServices)
		throws Exception {

		Manifest manifest = new Manifest(
			Files.newInputStream(classesPath.resolve("META-INF/MANIFEST.MF")));

		Map<Object, Element> descriptors = new HashMap<>();

		for (String descriptor :
				manifest.getMainAttributes(
				).getValue(
					"Service-Component"
				).split(
					","
				)) {

			Element element = DocumentBuilderFactory.newInstance(
			).newDocumentBuilder(
			).parse(
				classesPath.resolve(descriptor).toFile()
			).getDocumentElement();

			Map<String, Object> properties = new HashMap<>();

			for (Element property : _children(element, "property")) {
				String value = property.getAttribute("value");

				// Only properties typed Integer are converted here and every other type stays a
				// String, unlike Declarative Services, which converts each value to the type its
				// descriptor names.
				properties.put(
					property.getAttribute("name"),
					property.getAttribute("type").equals("Integer") ?
						Integer.valueOf(value) : value);
			}

			List<String> interfaceNames = new ArrayList<>();

			for (Element provide : _children(element, "provide")) {
				interfaceNames.add(provide.getAttribute("interface"));
			}

			// Each component is created once, as soon as its descriptor is read, and no activate
			// method is ever called, unlike Declarative Services.
			Object component = Class.forName(
				_children(
					element, "implementation"
				).get(
					0
				).getAttribute(
					"class"
				)
			).getConstructor(
			).newInstance();

			_services.add(new Service(component, interfaceNames, properties));

			descriptors.put(component, element);
		}

		_services.addAll(hostServices);

		for (Map.Entry<Object, Element> entry : descriptors.entrySet()) {
			Object component = entry.getKey();

			// Every reference binds the first matching service or throws, whatever its cardinality
			// or policy, and no unbind method is ever called.
			for (Element reference : _children(entry.getValue(), "reference")) {
				Object service = getServices(
					Class.forName(reference.getAttribute("interface")),
					reference.getAttribute("target"), null
				).stream(
				).findFirst(
				).orElseThrow(
					() -> new IllegalStateException(
						"Unsatisfied reference " +
							reference.getAttribute("name") + " of " +
								component.getClass())
				);

				if (reference.hasAttribute("field")) {
					Field field = component.getClass(
					).getDeclaredField(
						reference.getAttribute("field")
					);

					field.setAccessible(true);

					field.set(component, service);
				}
				else {
					// Only public methods are searched here, and every public one-argument method
					// with the bind name is called.
					for (Method method : component.getClass().getMethods()) {
						if (method.getName().equals(
								reference.getAttribute("bind")) &&
							(method.getParameterCount() == 1)) {

							method.invoke(component, service);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the services of the interface that match the filter, in the
	 * ascending order of the integer property orderKey.
	 */
	public <T> List<T> getServices(
			Class<T> clazz, String filterString, String orderKey)
		throws Exception {

		Filter filter =
			((filterString == null) || filterString.isEmpty()) ? null :
				FrameworkUtil.createFilter(filterString);

		return _services.stream(
		).filter(
			service ->
				service.interfaceNames.contains(clazz.getName()) &&
				((filter == null) || filter.matches(service.properties))
		).sorted(
			Comparator.comparingInt(
				service -> (Integer)service.properties.getOrDefault(
					orderKey, 0))
		).map(
			service -> clazz.cast(service.object)
		).collect(
			Collectors.toList()
		);
	}

	public record Service(
		Object object, List<String> interfaceNames,
		Map<String, Object> properties) {
	}

	private List<Element> _children(Element element, String tagName) {
		List<Element> children = new ArrayList<>();

		NodeList nodeList = element.getElementsByTagName(tagName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			children.add((Element)nodeList.item(i));
		}

		return children;
	}

	private final List<Service> _services = new ArrayList<>();

}
