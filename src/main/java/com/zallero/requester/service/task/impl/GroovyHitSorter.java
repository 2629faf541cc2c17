/*
 * Sorts HIT DTOs using a comparator written as a Groovy script. The script is compiled once per
 * call and evaluated on each comparison with fresh bindings for the two elements.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.dto.HitSortingDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.springframework.stereotype.Component;

/**
 * Sorts HitSortingDTOs with a Groovy script.<br/>
 * The script gets the two compared objects as "first" and "second" and should return an integer giving their sort order.
 */
@Component
public class GroovyHitSorter
{
	public List<HitSortingDTO> sortHits(Collection<HitSortingDTO> hits, String content)
	{
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("groovy");
        final CompiledScript script;
        try
        {
            // Compilation errors come back as IllegalArgumentException, before any sorting starts.
            script = ((Compilable) engine).compile(content);
        }
        catch (ScriptException e)
        {
            throw new IllegalArgumentException("Failed to compile script", e);
        }
        // The input collection is copied, so the caller's collection stays unsorted.
        List<HitSortingDTO> res = new ArrayList<HitSortingDTO>(hits);
		Comparator<HitSortingDTO> comparator = new Comparator<HitSortingDTO>()
        {
			@Override
			public int compare(HitSortingDTO hit1, HitSortingDTO hit2)
			{
                Bindings bindings = new SimpleBindings();
                bindings.put("first", MvelComparator.getMvelParameters(hit1));
                bindings.put("second", MvelComparator.getMvelParameters(hit2));
                Object value;
                try
                {
                     value = script.eval(bindings);
                }
                catch (ScriptException e)
                {
                    throw new IllegalArgumentException("Failed to eval script", e);
                }
				// The script must return a Number; its int value is the sign-based comparison
				// result, and a non-numeric result throws ClassCastException.
				return ((Number) value).intValue();
			}
		};
		// Evaluation errors inside a comparison are also thrown as IllegalArgumentException and
		// abort the whole sort.
		Collections.sort(res, comparator);
		return res;
	}
	
}
