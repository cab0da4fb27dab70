package dravedor.erp.layers.sys.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A web controller of the test home's sys layer, found by WebMvcImportSelector.
 */
@Controller
public class PingController {
	@RequestMapping("/ping")
	@ResponseBody
	public String ping() {
		return "pong";
	}
}
