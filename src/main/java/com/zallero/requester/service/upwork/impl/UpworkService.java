/*
 * Spring service that persists UpworkSettings through the generic base service and serves a
 * category tree read once at startup. After injection, init loads categories.json through
 * DorsaDexResourceLoader and parses it with Gson. It turns each entry of the categories array,
 * with its topics, into an UpworkCategory holding UpworkSubcategory children, and
 * getUpworkCategories then returns that list.
 */
package com.zallero.requester.service.upwork.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.upwork.UpworkSettings;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.upwork.IUpworkService;
import com.zallero.requester.service.upwork.impl.categories.UpworkCategory;
import com.zallero.requester.service.upwork.impl.categories.UpworkSubcategory;
import com.zallero.dorsadex.repository.usecase.IUpworkSettingsRepository;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpworkService extends BaseService<UpworkSettings, Long> implements IUpworkService {
	@Autowired
	DorsaDexResourceLoader dorsaDexResourceLoader;

	@Autowired
	private IUpworkSettingsRepository upworkSettingsRepository;

	/**
	 * Handed to callers as is, so any change made through the returned list alters what later
	 * callers see.
	 */
	private List<UpworkCategory> upworkCategories = Lists.newArrayList();

	@PostConstruct
	public void init() {
		String categoriesJson = dorsaDexResourceLoader
				.load("classpath:com/zallero/requester/service/upwork/impl/categories/categories.json");
		Gson gson = new Gson();
		// Gson maps JSON objects to maps, arrays to lists and numbers to Double, so the String
		// casts below need id and title to be JSON strings.
		Map<?, ?> m = gson.fromJson(categoriesJson, Map.class);
		List<Map<String, Object>> cats = (List<Map<String, Object>>) m.get("categories");
		// A file without a categories array gives null here, the loop throws NullPointerException
		// and the bean fails to start.
		for (Map<String, Object> cat : cats) {
			UpworkCategory category = new UpworkCategory();
			category.setId((String) cat.get("id"));
			category.setTitle((String) cat.get("title"));
			category.setChildren(toUpworkSubcategory((List<Map<String, String>>) cat.get("topics")));
			upworkCategories.add(category);
		}
	}

	private static List<UpworkSubcategory> toUpworkSubcategory(List<Map<String, String>> topics) {
		List<UpworkSubcategory> subcategories = Lists.newArrayList();
		for (Map<String, String> topic : topics) {
			UpworkSubcategory us = new UpworkSubcategory();
			us.setId(topic.get("id"));
			us.setTitle(topic.get("title"));
			subcategories.add(us);
		}
		return subcategories;
	}

	@Override
	public List<UpworkCategory> getUpworkCategories() {
		return upworkCategories;
	}

	@Override
	protected IGenericRepository<UpworkSettings, Long> getRepository() {
		return (IGenericRepository) upworkSettingsRepository;
	}

	@Override
	public boolean delete(Long id) {
		return super.delete(id);
	}
}
