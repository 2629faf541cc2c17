/*
 * Manages Template entities on top of the generic BaseService. It offers type and UUID lookups and
 * saves templates with special handling for blanks and creation dates. It copies templates, giving
 * macro copies fresh copy-prefixed UUIDs, and lists the templates referenced by FreeMarker include
 * tags. It renders FreeMarker templates after adding S3, URL, license and date format entries to
 * the model. injectNewImportTemplates reads every file under a directory, stores each as a
 * versioned macro template, then rewrites the matching include in each active base template to
 * point at the new versioned code.
 */
package com.zallero.requester.service.template.impl;

import com.zallero.appliance.impl.S3SecuredDocumentsHandler;
import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.UpdateBaseTemplatesException;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.repository.template.ITemplateRepository;
import com.google.common.collect.Maps;
import com.dorsadex.service.properties.ApplicationPropertiesBean;
import com.dorsadex.service.properties.S3FileUploadProperties;
import com.dorsadex.utils.logger.ConfigLogger;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
@Transactional
public class TemplateService extends BaseService<Template, Long> implements ITemplateService {

	private static final Logger logger = LoggerFactory.getLogger(TemplateService.class);
	/**
	 * Captures the first quoted string of a self-closing include tag. For <#include "abc" /> group
	 * 1 is abc, which getTemplatesFromContent treats as a template UUID.
	 */
	private static final String INCLUDE_TEMPLATE_REGEX = "<#include.+?\"(.+?)\".*?/>";
	/**
	 * A String.format pattern: the prefix is spliced in as raw regex text, not quoted. Group 1
	 * spans the quoted name from that prefix to the first following ftl, so prefix inputs captures
	 * inputs1.ftl in <#include "inputs1.ftl"/>.
	 */
	private static final String IMPORT_TAG_REGEX = "<#include.*?\"(%s.*?.ftl)\"";

	/**
	 * Prefix settings passed to StringUtils.generateNameWithPrefix in updateUuidWhenCopy: the
	 * literal prefixes copy_ and copy%d_, and a pattern capturing the number of a leading copyN_.
	 */
	private static final StringUtils.PrefixConfig COPY_PREFIX_CONFIG = new StringUtils.PrefixConfig("copy_", "copy%d_",
			"^copy(\\d+)_");

	@Autowired
	private ITemplateRepository templateRepository;
	@Autowired
	private S3SecuredDocumentsHandler securedDocumentsHandler;
	@Autowired
	private S3FileUploadProperties s3FileUploadProperties;
	@Autowired
	private ApplicationPropertiesBean applicationPropertiesBean;

	@Override
	@Transactional(readOnly = true)
	public List<Template> getByType(TemplateTypeEnum type) {
		// Only ACTIVE templates of the type are returned, so soft-deleted ones are left out.
		Map<String, Object> params = new HashMap<>();
		params.put("status", EntityStatus.ACTIVE);
		params.put("type", type);

		return templateRepository.findByProperties(params);
	}

	@Override
	@Transactional(readOnly = true)
	public Template getBlankByType(TemplateTypeEnum type) {
		SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
		criteria.add(SimpleCriteriaBuilder.Expression.forName("status").eq(EntityStatus.ACTIVE));
		criteria.add(SimpleCriteriaBuilder.Expression.forName("type").eq(type));
		criteria.add(SimpleCriteriaBuilder.Expression.forName("name").eq("Blank"));
		// Sorting by id ascending with a limit of one picks the oldest active Blank when several
		// exist. An empty result yields null.
		criteria.add(SimpleCriteriaBuilder.Expression.forName("id").order(SimpleCriteriaBuilder.Order.ASCENDING));
		criteria.setLimit(1);
		List<Template> blankTemplates = templateRepository.getByCriteria(criteria);
		if (!blankTemplates.isEmpty()) {
			return blankTemplates.get(0);
		}
		return null;
	}

	@Override
	public Template save(Template template) {
		// A blank MACHINE or BASE_MACHINE template is not stored. The shared active BASE_MACHINE
		// blank is returned instead, which is null if none exists, and callers get that instance
		// rather than their argument.
		if (template.isBlank()
				&& Arrays.asList(TemplateTypeEnum.MACHINE, TemplateTypeEnum.BASE_MACHINE).contains(template.getType())) {
			return getBlankByType(TemplateTypeEnum.BASE_MACHINE);
		}

		Date date = new Date();
		// The creation date is stamped on new templates and on stored ones that lack it, and kept
		// otherwise.
		if (template.getId() == null || template.getCreationDate() == null) {
			template.setCreationDate(date);
		}
		return super.save(template);
	}

	@Override
	public Template getByUUID(String templateUUID) {
		return templateRepository.getByProperty("uuid", templateUUID);
	}

	@Override
	public Template copy(Long originalTemplateId, String newName) {
		// The original must exist, since clone is called on the result without a null check.
		Template originalTemplate = getById(originalTemplateId);
		Template copy = originalTemplate.clone();
		copy.setName(newName);
		// Only macro copies get a new code and UUID here. The loop then derives the UUID again
		// from the copy's own current value until getByUUID finds no stored template, so it ends
		// only once an unused UUID is produced.
		if (copy.isMacro()) {
			//build new unique code/uuid based on originalTemplate uuid
			updateUuidWhenCopy(originalTemplate, copy);
			//set uuid which is not in storage
			for (Template existedTemplate = getByUUID(copy.getUuid()); existedTemplate != null; existedTemplate = getByUUID(
					copy.getUuid())) {
				//new uuid in storage, have to increment
				updateUuidWhenCopy(copy, copy);
			}
		}
		// Goes through this class's save, so the blank machine handling and creation date stamping
		// apply to the copy too.
		copy = save(copy);
		return copy;
	}


	@Override
	public List<Template> getTemplatesFromContent(Template template) {
		List<Template> result = new ArrayList<>();
		String templateContent = template.getContent();
		// Every include tag is scanned. UUIDs with no stored template are skipped, and a UUID
		// included twice is looked up twice and appears twice in the result.
		Matcher matcher = Pattern.compile(INCLUDE_TEMPLATE_REGEX).matcher(templateContent);
		while (matcher.find()) {
			String templateUUID = matcher.group(1);
			Template templateByUUID = getByUUID(templateUUID);
			if (templateByUUID != null) {
				result.add(templateByUUID);
			}
		}
		return result;
	}

	@Override
	public void injectNewImportTemplates(String resourceDirectoryPath, String version)
			throws UpdateBaseTemplatesException {
		ConfigLogger.logger.info("Update of Macro templates started (resource path '{}', version '{}')",
				resourceDirectoryPath, version);
		// Keys are paths relative to the directory, so files in subfolders keep their folder part
		// in the generated code.
		Map<String, String> baseTemplateContentMap = getBaseTemplateContents(
				resourceDirectoryPath);
		for (Map.Entry<String, String> entry : baseTemplateContentMap.entrySet()) {
			String fileName = entry.getKey();
			String fileContent = entry.getValue();
			String fileExtension = FilenameUtils.getExtension(fileName);
			String nameWithoutExtension = FilenameUtils.removeExtension(fileName);
			// The version goes between name and extension: file forms/input.ftl with version 2
			// gives code forms/input2.ftl. A file without an extension gets a trailing dot,
			// because getExtension then returns an empty string.
			String code = nameWithoutExtension + version + "." + fileExtension;
			// The macro template is saved first. Then each base template's include whose path
			// starts with nameWithoutExtension is pointed at the new code.
			updateOrCreateNewMacroTemplates(fileContent, code);
			updateBaseTemplatesImports(nameWithoutExtension, code);
		}
		ConfigLogger.logger.info("Update of Macro templates finished");
	}

	@Override
	public boolean isUuidAvailable(Long templateId, String uuid) {
		return templateRepository.isUuidAvailable(templateId, uuid);
	}

	/**
	 * NOT_SUPPORTED suspends any surrounding transaction, so rendering runs outside one.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public String processTemplateIntoString(freemarker.template.Template template, Map<String, Object> model)
			throws IOException, TemplateException {
		// Properties is a Hashtable and rejects null values, so each S3 setting must be non-null
		// or put throws NullPointerException.
		Properties s3propertiesForPage = new Properties();
		s3propertiesForPage.put("s3.signatureVersion", s3FileUploadProperties.getS3SignatureVersion());
		s3propertiesForPage.put("s3.bucketName", s3FileUploadProperties.getS3BucketName());
		s3propertiesForPage.put("s3.bucketFolder", s3FileUploadProperties.getS3BucketFolder());
		s3propertiesForPage.put("s3.bucketURL", s3FileUploadProperties.getS3BucketURL());
		s3propertiesForPage.put("s3.formBuilderBucketName",s3FileUploadProperties.getS3FormBuilderBucketName());
		s3propertiesForPage.put("s3.formBuilderBucketFolder",s3FileUploadProperties.getS3FormBuilderBucketFolder());
		if (MapUtils.isNotEmpty(s3propertiesForPage)) {
			// The caller's model is changed in place. It must be mutable, and any entries it
			// already holds under these keys are overwritten.
			model.put("s3Config", s3propertiesForPage);
		}

		String applicationResourceUrl = applicationPropertiesBean.getApplicationResourceUrl();
		model.put("applicationResourceUrl", applicationResourceUrl);
		model.put("express", ProductLicenseContextHolder.hasExpressType());
		model.put("s3SecureService", securedDocumentsHandler);
		model.put("supportedDateFormats", applicationPropertiesBean.getSupportedDateFormats());
		// Spring's helper renders the template with the model into a string and passes on any IO
		// or template errors.
		return FreeMarkerTemplateUtils.processTemplateIntoString(template, model);
	}

	@Override
	protected IGenericRepository<Template, Long> getRepository() {
		return templateRepository;
	}

	private void updateBaseTemplatesImports(String importPrefixName, String newCode) {
		// Only active BASE templates are visited, and a template is saved only when its content
		// actually changed.
		for (Template template : getByType(TemplateTypeEnum.BASE)) {
			String content = template.getContent();
			String updatedContent = updateContentImport(content, importPrefixName, newCode);
			if (!updatedContent.equals(content)) {
				template.setContent(updatedContent);
				save(template);
			}
		}
	}

	/**
	 * Returns updated template content with replaced import expression regarded by
	 * importPrefixName to new "import for newCode"
	 *
	 * @param templateContent the content that will be parsed
	 * @param importPrefixName the import expression prefix to find in content
	 * @param newCode new import name
	 * @return string that contains new import expression in templateContent
	 */
	private String updateContentImport(String templateContent, String importPrefixName, String newCode) {
		// Only the first matching include is rewritten; later ones stay. With prefix inputs and
		// newCode inputs2.ftl, <#include "inputs1.ftl"/> becomes <#include "inputs2.ftl"/>. With
		// no match the content comes back unchanged, which the caller's equals check relies on.
		Matcher matcher = Pattern.compile(String.format(IMPORT_TAG_REGEX, importPrefixName)).matcher(templateContent);
		StringBuilder builder = new StringBuilder(templateContent);
		if (matcher.find()) {
			builder.replace(matcher.start(1), matcher.end(1), newCode);
		}
		return builder.toString();
	}

	private void updateOrCreateNewMacroTemplates(String fileContent, String code) {
		// Existing templates with this code are updated in place. Only when none exist is a new
		// one built and added.
		List<Template> templates = getImportTemplatesByCode(code);
		if (templates.isEmpty()) {
			templates.add(createTemplate(code));
		}
		for (Template template : templates) {
			if (template == null) {
				continue;
			}
			template.setContent(fileContent);
			save(template);
		}
	}

	/**
	 * Code, UUID and name all equal the versioned code, and origination is CREATED_MANUALLY. This
	 * matches the example used by getImportTemplatesByCode, so a later run finds and updates this
	 * template instead of creating another.
	 */
	private Template createTemplate(String code) {
		Template template = new Template();
		template.setCode(code);
		template.setUuid(code);
		template.setName(code);
		template.setType(TemplateTypeEnum.MACRO);
		template.setCreationDate(new Date());
		template.setOrigination(Origination.CREATED_MANUALLY);
		return template;
	}

	/**
	 * Finds manually created templates whose code and uuid equal the given code,
	 * ignoring the "version" property.
	 *
	 * @param code the code that will be used in search
	 * @return template list which suitable for @code
	 */
	private List<Template> getImportTemplatesByCode(String code) {
		Template example = new Template();
		example.setUuid(code);
		example.setCode(code);
		example.setOrigination(Origination.CREATED_MANUALLY);
		// The version property is excluded from the example, so stored templates match whatever
		// their version value is.
		String[] excludedProperties = { "version" };
		return templateRepository.findByExample(example, excludedProperties);
	}

	/**
	 * Returns template path -> template content map. Template path is relative to directoryRealPath.
	 * 
	 * @param directoryRealPath the path from which templates will be imported
	 * @return path -> content map
	 */
	private Map<String, String> getBaseTemplateContents(String directoryRealPath) {
		File resourceDirectory = new File(directoryRealPath);
		URI resourceDirectoryUri = resourceDirectory.toURI();
		Collection<File> fileList = getFilesFromResources(resourceDirectory);
		// Guava returns a HashMap, so callers iterating this map process the files in no fixed
		// order.
		Map<String, String> codeContentMap = Maps.newHashMapWithExpectedSize(fileList.size());
		for (File file : fileList) {
			try {
				// URI relativize yields a slash-separated path relative to the directory, for
				// example sub/a.ftl for file a.ftl in its sub folder.
				String relativePath = resourceDirectoryUri.relativize(file.toURI()).getPath();
				codeContentMap.put(relativePath, FileUtils.readFileToString(file, StandardCharsets.UTF_8.name()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return codeContentMap;
	}

	private Collection<File> getFilesFromResources(File resourceDirectory) {
		// A null extension filter with recursion on lists every file in the directory tree.
		return FileUtils.listFiles(resourceDirectory, null, true);
	}

	private void updateUuidWhenCopy(Template originalTemplate, Template copy) {
		// The new UUID is derived from the given template's UUID and set as both code and UUID, so
		// the two stay equal.
		String newUuid = StringUtils.generateNameWithPrefix(COPY_PREFIX_CONFIG, originalTemplate.getUuid(), 100);
		copy.setUuid(newUuid);
		copy.setCode(newUuid);
	}

}
