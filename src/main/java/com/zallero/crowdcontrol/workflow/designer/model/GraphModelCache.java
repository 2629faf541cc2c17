package com.zallero.crowdcontrol.workflow.designer.model;

import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxGraphModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsed workflow designer models keyed by their structure XML, so one XML is parsed once.
 * Models handed out are shared and must only be read.
 */
public class GraphModelCache {

	/**
	 * Keyed by the whole XML text, so two XML strings that differ only in whitespace are parsed
	 * and stored separately.
	 */
	private final Map<String, mxGraphModel> models = new HashMap<>();

	/**
	 * Parsing happens under the lock, so callers asking for other XML wait until a parse in
	 * progress ends.
	 */
	public synchronized mxGraphModel getGraphModel(String structureXml) {
		mxGraphModel model = models.get(structureXml);
		// The containsKey check makes a null parse result cached too, so that XML is not parsed
		// again.
		if (model == null && !models.containsKey(structureXml)) {
			model = MxGraphUtil.xmlToGraphModel(structureXml);
			models.put(structureXml, model);
		}
		return model;
	}
}
