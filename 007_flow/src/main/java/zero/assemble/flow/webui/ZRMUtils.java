package zero.assemble.flow.webui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.core.logging.LogHelper;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Truth;
import zero.util.FirstElementList;

class ZRMUtils {

	private static final String CLASS_NAME = ZRMUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ZRMUtils.class.getPackage().getName()+".messages");

	/**
	 * Constructs a ZRM Model Member which is mapped to the type
	 * specified by the form data.
	 */
	public static Map fromFormData(Map<String, FirstElementList<String>> formSubmission, String typeName, boolean isValidation) {
		// A null type name fails with a FlowException that lists the whole submission.
		if(typeName == null) {
			throw new FlowException("Missing type information in form submission: "+formSubmission.toString());
		}
		Type modelType = TypeCollection.retrieve(typeName);
		//Normalize valueMap into flat key value pair
		Map<String, Object> dataMap = new HashMap<String, Object>(formSubmission.size());
		for(Map.Entry<String, FirstElementList<String>> entry:formSubmission.entrySet()) {
			// A single-valued field is stored as a String. A multi-valued or empty field is stored
			// as the whole list.
			if(entry.getValue().size() == 1) {//simple case (most frequent)
				dataMap.put(entry.getKey(), entry.getValue().get(0));
			}else {//This is collection, like items submitted as multiple selection
				dataMap.put(entry.getKey(), entry.getValue());
			}
		}
		Member dataMember = new Member(modelType, dataMap, true);//Convert the map into proper ZRM Member
		// Validation errors are logged and thrown as a ValidationException that carries the
		// per-field messages.
		if(isValidation) {//Do local validation (Activity decides to do validation or not)
			Map<String, List<String>> errors = dataMember.validate();
			if(Truth.check(errors)) {//Throw error back to browser
				ValidationException error = new ValidationException();
				error.setMessages(errors);
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fromFormData", "VALIDATION_ZRM_DATA_ERROR", modelType.getTypeName(), error);
				throw error;
			}
		}
		// The result is the member's JSON map, not the flat dataMap.
		return dataMember.toJson();//Convert to a JSON map
	}
	
	/**
	 * This overload never validates.
	 */
	public static Map fromFormData(Map<String, FirstElementList<String>> formSubmission, String typeName) {
		return fromFormData(formSubmission, typeName, false);
	}
}
