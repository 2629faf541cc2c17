package com.zallero.dorsadex.utils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;

/**
 * Reads and writes the business process structure XML of the workflow designer as an mxGraph model.
 */
public final class MxGraphUtil {

	private static final Logger logger = LoggerFactory.getLogger(MxGraphUtil.class);

	private MxGraphUtil() {
	}

	/**
	 * @return the decoded model, an empty model for blank XML, or null when the XML can't be parsed
	 */
	public static mxGraphModel xmlToGraphModel(String xml) {
		// Blank XML gives an empty model but unparseable XML gives null, so callers must tell the
		// two apart.
		mxGraphModel model = new mxGraphModel();
		if (StringUtils.isBlank(xml)) {
			return model;
		}
		Document document = mxXmlUtils.parseXml(xml);
		if (document == null || document.getDocumentElement() == null) {
			logger.warn("Structure XML could not be parsed");
			return null;
		}
		// Decodes in place into the model made above, starting at the root element.
		new mxCodec(document).decode(document.getDocumentElement(), model);
		return model;
	}

	public static String graphModelToXml(mxGraphModel model, boolean prettyPrint) {
		Node node = new mxCodec().encode(model);
		return prettyPrint ? mxUtils.getPrettyXml(node) : mxXmlUtils.getXml(node);
	}

	/**
	 * Two links differ when they join other cells or carry another value or style.
	 */
	public static boolean isLinkChanged(mxCell firstLink, mxCell secondLink) {
		// Link ends are compared by cell id, not by object, so links from two separately decoded
		// models can be compared.
		return !Objects.equals(cellId(firstLink.getSource()), cellId(secondLink.getSource()))
				|| !Objects.equals(cellId(firstLink.getTarget()), cellId(secondLink.getTarget()))
				|| !Objects.equals(firstLink.getStyle(), secondLink.getStyle())
				|| !isSameValue(firstLink.getValue(), secondLink.getValue());
	}

	private static String cellId(mxICell cell) {
		// A link with no cell at an end has id null there; two links both without a cell at the
		// same end match on it.
		return cell != null ? cell.getId() : null;
	}

	private static boolean isSameValue(Object first, Object second) {
		// Cell values may be XML nodes; these are compared by structure, as two separately parsed
		// but alike nodes are different objects.
		if (first instanceof Node && second instanceof Node) {
			return ((Node) first).isEqualNode((Node) second);
		}
		return Objects.equals(first, second);
	}
}
